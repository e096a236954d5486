/*
 * Asks for a product's parent ids; unlike AuthorizedRequest subclasses, it carries no User.
 */
package ru.lorvabex.evotor.restaurant.mobile.data

class GetParentsRequest(val productUuid: ProductUuid) : BaseRequest(Type.GetProductParents)
