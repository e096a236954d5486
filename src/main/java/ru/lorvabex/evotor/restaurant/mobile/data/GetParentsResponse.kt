/*
 * Reply listing parent ProductUuid values under the GetProductParents tag.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

class GetParentsResponse(val parentUUIDs: List<ProductUuid>) : BaseRequest(Type.GetProductParents)
