/*
 * Converts a ConstraintLayout of label designer views to a Gson JSON array and back. Serialization
 * writes one object per child: its id, a type name, padding and size in millimetres, eight
 * constraint anchor ids, visibility, and any primitive properties the view reports through
 * IDesignerView.serialize. Deserialization rebuilds each child from its type name and gives it a
 * freshly generated id, recording old-to-new pairs. Only after all children are added does it
 * rewrite every constraint through that map, because a constraint may point to a sibling later in
 * the array. Both directions share the companion keys and the same PixelsConverterHelper for
 * mm/pixel conversion.
 */
package ru.lorvabex.evotorhelpers.labelhelpers.typeadapters

import android.content.Context
import android.util.ArrayMap
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.R
import ru.lorvabex.evotorhelpers.labelhelpers.PixelsConverterHelper
import ru.lorvabex.evotorhelpers.labelhelpers.data.LabelFieldType
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.BarcodeView
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.HorizontalLineView
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.IDesignerView
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.ImageViewWrapper
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewField
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewUserInputField
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.TextViewWrapper
import ru.lorvabex.evotorhelpers.labelhelpers.views.designer.VerticalLineView

/**
 * The constructor context is used both to build the themed views and for debug logging. The
 * serialize parameter of the same name shadows it, which is why the log call qualifies it with
 * this@.
 */
internal class ConstraintLayoutTypeAdapter constructor(private val context: Context,
                                                       private val converter: PixelsConverterHelper) :
	JsonDeserializer<ConstraintLayout>, JsonSerializer<ConstraintLayout> {

	/**
	 * Children are written in their layout order. Any view class not listed in the type switch
	 * throws RuntimeException, which aborts the whole serialization rather than skipping that
	 * view.
	 */
	override fun serialize(src: ConstraintLayout, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {

		val jsonArray = JsonArray()

		// проходим по списку всех view в лэйауте
		for (index in 0 until src.childCount) {
			val view = src.getChildAt(index)


			// In the type switch the first matching branch wins, so if one listed class extends
			// another, the subclass must stay above it. TextViewField stores its LabelFieldType
			// name instead of a ViewType name, and deserialize relies on that.
			val viewJsonObject = JsonObject()

			// записываем его id
			viewJsonObject.addProperty(PROPERTY_ID, view.id)

			// записываем тип view
			viewJsonObject.addProperty(PROPERTY_TYPE, when (view) {
				is BarcodeView -> ViewType.barcode.name
				is HorizontalLineView -> ViewType.horizontalLine.name
				is VerticalLineView -> ViewType.verticalLine.name
				is TextViewField -> view.textFieldType.name
				is TextViewUserInputField -> ViewType.userInput.name
				is TextViewWrapper -> ViewType.text.name
				is ImageViewWrapper -> ViewType.image.name
				else -> throw RuntimeException("View type not found")
			})

			// записываем внутренние отступы в мм
			viewJsonObject.addProperty(PROPERTY_PADDING_LEFT, converter.getMMFromPixels(view.paddingLeft))
			// deserialize reads each padding back with asInt and converts it with getPixelsFromMM.
			viewJsonObject.addProperty(PROPERTY_PADDING_TOP, converter.getMMFromPixels(view.paddingTop))
			viewJsonObject.addProperty(PROPERTY_PADDING_RIGHT, converter.getMMFromPixels(view.paddingRight))
			viewJsonObject.addProperty(PROPERTY_PADDING_BOTTOM, converter.getMMFromPixels(view.paddingBottom))

			// записываем ширину и высоту в мм, если это не -1 или -2
			val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
			// Lines keep a thickness of 1 in their thin dimension, written as a literal rather
			// than converted. deserialize applies the same override, so the stored value for that
			// side is ignored.
			val width = if (view is VerticalLineView) 1 else getParamsSize(layoutParams.width)
			val height = if (view is HorizontalLineView) 1 else getParamsSize(layoutParams.height)

			viewJsonObject.addProperty(PROPERTY_PARAMS_WIDTH, width)
			viewJsonObject.addProperty(PROPERTY_PARAMS_HEIGHT, height)

			// записываем все связи
			viewJsonObject.addProperty(PROPERTY_PARAMS_LEFT_TO_LEFT, layoutParams.leftToLeft)
			// These are raw view ids. Unset anchors hold ConstraintLayout.LayoutParams.UNSET (-1)
			// and parent anchors hold PARENT_ID (0), which getNewId later leaves untouched.
			viewJsonObject.addProperty(PROPERTY_PARAMS_LEFT_TO_RIGHT, layoutParams.leftToRight)
			viewJsonObject.addProperty(PROPERTY_PARAMS_TOP_TO_TOP, layoutParams.topToTop)
			viewJsonObject.addProperty(PROPERTY_PARAMS_TOP_TO_BOTTOM, layoutParams.topToBottom)
			viewJsonObject.addProperty(PROPERTY_PARAMS_RIGHT_TO_RIGHT, layoutParams.rightToRight)
			viewJsonObject.addProperty(PROPERTY_PARAMS_RIGHT_TO_LEFT, layoutParams.rightToLeft)
			viewJsonObject.addProperty(PROPERTY_PARAMS_BOTTOM_TO_BOTTOM, layoutParams.bottomToBottom)
			viewJsonObject.addProperty(PROPERTY_PARAMS_BOTTOM_TO_TOP, layoutParams.bottomToTop)

			// записываем visibility
			viewJsonObject.addProperty(PROPERTY_VISIBILITY, view.visibility)

			// Only String, Number, Boolean and Char values are stored. Any other type is logged
			// and dropped, so it will be missing from the map that view.deserialize receives.
			if (view is IDesignerView) {

				// получаем сериализуемые свойсва
				val propertiesMap = view.serialize(converter)

				propertiesMap?.let {
					// в цикле заносим все имеющиеся свойства в json
					for ((key, value) in it.entries) {
						when (value) {
							is String -> viewJsonObject.addProperty(key, value)
							is Number -> viewJsonObject.addProperty(key, value)
							is Boolean -> viewJsonObject.addProperty(key, value)
							is Char -> viewJsonObject.addProperty(key, value)

							else -> LogHelper.postDebugMessage(this@ConstraintLayoutTypeAdapter.context,
									"Поле $key со значением $value имеет неподдерживаемый тип.")
						}
					}
				}
			}

			// добавляем сериализованный объект в лист
			jsonArray.add(viewJsonObject)
		}

		return jsonArray
	}

	/**
	 * Negative sizes pass through unconverted, so LayoutParams sentinels survive. For example,
	 * WRAP_CONTENT (-2) stays -2, while a size of 120 px becomes converter.getMMFromPixels(120).
	 */
	private fun getParamsSize(size: Int) = if (size >= 0) converter.getMMFromPixels(size) else size

	/**
	 * Expects a JSON array whose objects each carry every standard key. A missing key makes
	 * jsonObject[...] null, and asInt on it throws.
	 */
	override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ConstraintLayout {

		val jsonArray = json.asJsonArray

		// Views are created with the app theme applied, not the bare constructor context.
		val contextThemeWrapper = ContextThemeWrapper(this.context, R.style.AppTheme)

		val result = ConstraintLayout(contextThemeWrapper)

		// мап в формате старый ид - новый ид
		val mapIds = ArrayMap<Int, Int>()


		for (index in 0 until jsonArray.size()) {

			val jsonObject = jsonArray[index].asJsonObject

			val type = jsonObject[PROPERTY_TYPE].asString

			// создаем view
			val view = try {
				// ViewType.valueOf throws IllegalArgumentException for unknown names, so the name
				// is then tried as a LabelFieldType. If neither matches, the element is skipped
				// and no id mapping is recorded for it.
				when (ViewType.valueOf(type)) {
					ViewType.barcode -> BarcodeView.getSimpleInstance(contextThemeWrapper, converter)
					ViewType.horizontalLine -> HorizontalLineView.getSimpleInstance(contextThemeWrapper, converter.getScale())
					ViewType.verticalLine -> VerticalLineView.getSimpleInstance(contextThemeWrapper, converter.getScale())
					ViewType.text -> TextViewWrapper.getSimpleInstance(contextThemeWrapper, converter)
					ViewType.image -> ImageViewWrapper.getInstance(contextThemeWrapper)
					ViewType.userInput -> TextViewUserInputField.getSimpleInstance(contextThemeWrapper, converter)
				}
			} catch (e: IllegalArgumentException) {
				try {
					TextViewField.getSimpleInstance(contextThemeWrapper,
							LabelFieldType.valueOf(type), converter)
				} catch (e: IllegalArgumentException) {
					continue
				}
			}

			// A generated id avoids clashes inside the new layout. If two elements share the same
			// stored id, the later one overwrites the earlier mapping.
			val newId = View.generateViewId()

			// записываем маппинг старого и нового id
			mapIds[jsonObject[PROPERTY_ID].asInt] = newId

			view.id = newId

			// восстанавливаем padding
			view.setPadding(getPadding(jsonObject, PROPERTY_PADDING_LEFT), getPadding(jsonObject, PROPERTY_PADDING_TOP),
					getPadding(jsonObject, PROPERTY_PADDING_RIGHT), getPadding(jsonObject, PROPERTY_PADDING_BOTTOM))

			val layoutParams = ConstraintLayout.LayoutParams(
					if (view is VerticalLineView) 1 else getParamsSize(jsonObject, PROPERTY_PARAMS_WIDTH),
					if (view is HorizontalLineView) 1 else getParamsSize(jsonObject, PROPERTY_PARAMS_HEIGHT))

			// At this point the constraints still hold the ids from the JSON; reWriteIds replaces
			// them once every child exists.
			layoutParams.leftToLeft = jsonObject[PROPERTY_PARAMS_LEFT_TO_LEFT].asInt
			layoutParams.leftToRight = jsonObject[PROPERTY_PARAMS_LEFT_TO_RIGHT].asInt
			layoutParams.topToTop = jsonObject[PROPERTY_PARAMS_TOP_TO_TOP].asInt
			layoutParams.topToBottom = jsonObject[PROPERTY_PARAMS_TOP_TO_BOTTOM].asInt
			layoutParams.rightToRight = jsonObject[PROPERTY_PARAMS_RIGHT_TO_RIGHT].asInt
			layoutParams.rightToLeft = jsonObject[PROPERTY_PARAMS_RIGHT_TO_LEFT].asInt
			layoutParams.bottomToBottom = jsonObject[PROPERTY_PARAMS_BOTTOM_TO_BOTTOM].asInt
			layoutParams.bottomToTop = jsonObject[PROPERTY_PARAMS_BOTTOM_TO_TOP].asInt

			view.layoutParams = layoutParams
			// Reads the literal "visibility", which equals PROPERTY_VISIBILITY.
			view.visibility = jsonObject["visibility"].asInt

			// The map includes every primitive entry, the standard keys too (id, width,
			// constraints). JsonNull, arrays and objects are not JsonPrimitive and are skipped. A
			// Char written by serialize comes back as a String.
			if (view is IDesignerView) {
				// получаем сериализуемые свойсва
				val propertiesMap = jsonObject.entrySet().mapNotNull { (key, value) ->
					// конвертируем все значения в мапу
					val primitive = value as? JsonPrimitive ?: return@mapNotNull null
					when {
						primitive.isBoolean -> key to primitive.asBoolean
						// Every number is read as Float, so an Int written by serialize arrives
						// as, for example, 3 becoming 3.0f.
						primitive.isNumber -> key to primitive.asFloat
						primitive.isString -> key to primitive.asString
						else -> error("Неизвестное значение для десериализации: $primitive")
					}
				}.associate { it }

				view.deserialize(propertiesMap, converter)
			}

			// добавляем в лэйаут
			result.addView(view)
		}

		// перезаписываем старые id у всех дочерних view
		reWriteIds(result, mapIds)

		return result
	}


	/**
	 * Second pass over all children. For example, if a stored view had leftToRight = 3 and old id
	 * 3 was mapped to 1007, the constraint becomes 1007. If 3 has no mapping, for instance because
	 * its element was skipped, it becomes -1 and the constraint is dropped.
	 */
	private fun reWriteIds(result: ConstraintLayout, mapIds: Map<Int, Int>) {
		for (i in 0 until result.childCount) {

			// получаем дочернюю view
			val child = result.getChildAt(i)
			val layoutParams = child.layoutParams as ConstraintLayout.LayoutParams

			// перезаписываем старые id на новые
			layoutParams.leftToLeft = getNewId(mapIds, layoutParams.leftToLeft)
			layoutParams.leftToRight = getNewId(mapIds, layoutParams.leftToRight)
			layoutParams.topToTop = getNewId(mapIds, layoutParams.topToTop)
			layoutParams.topToBottom = getNewId(mapIds, layoutParams.topToBottom)
			layoutParams.rightToRight = getNewId(mapIds, layoutParams.rightToRight)
			layoutParams.rightToLeft = getNewId(mapIds, layoutParams.rightToLeft)
			layoutParams.bottomToBottom = getNewId(mapIds, layoutParams.bottomToBottom)
			layoutParams.bottomToTop = getNewId(mapIds, layoutParams.bottomToTop)

			// Reassigning the params makes the view request a new layout with the corrected
			// anchors.
			child.layoutParams = layoutParams
		}
	}

	/**
	 * Values of 0 or below (parent or unset) are returned unchanged; positive ids not in the map
	 * become -1.
	 */
	private fun getNewId(mapIds: Map<Int, Int>, parameter: Int): Int {
		if (parameter <= 0)
			return parameter

		return mapIds[parameter] ?: -1
	}

	// получаем внутренний отступ
	private fun getPadding(jsonObject: JsonObject, property: String) =
			converter.getPixelsFromMM(jsonObject[property].asInt)

	// получаем размеры
	private fun getParamsSize(jsonObject: JsonObject, property: String): Int {
		// Mirrors the serialize-side getParamsSize. Negative sentinels are returned as stored, and
		// non-negative millimetres are converted to pixels.
		val size = jsonObject[property].asInt

		return if (size >= 0) converter.getPixelsFromMM(size) else size
	}

	/**
	 * The constant names are the strings stored under "type", so renaming one breaks existing
	 * JSON. Because ViewType is tried first, a LabelFieldType with the same name would be read
	 * back as this view type instead.
	 */
	private enum class ViewType {
		barcode, horizontalLine, verticalLine, text, image, userInput
	}

	/**
	 * JSON keys shared by serialize and deserialize. Keys returned by IDesignerView.serialize go
	 * into the same object, so they share this namespace.
	 */
	companion object {
		private const val PROPERTY_ID = "id"
		private const val PROPERTY_TYPE = "type"
		private const val PROPERTY_PADDING_LEFT = "paddingLeft"
		private const val PROPERTY_PADDING_TOP = "paddingTop"
		private const val PROPERTY_PADDING_RIGHT = "paddingRight"
		private const val PROPERTY_PADDING_BOTTOM = "paddingBottom"
		private const val PROPERTY_PARAMS_WIDTH = "width"
		private const val PROPERTY_PARAMS_HEIGHT = "height"
		private const val PROPERTY_PARAMS_LEFT_TO_LEFT = "leftToLeft"
		private const val PROPERTY_PARAMS_LEFT_TO_RIGHT = "leftToRight"
		private const val PROPERTY_PARAMS_TOP_TO_TOP = "topToTop"
		private const val PROPERTY_PARAMS_TOP_TO_BOTTOM = "topToBottom"
		private const val PROPERTY_PARAMS_RIGHT_TO_RIGHT = "rightToRight"
		private const val PROPERTY_PARAMS_RIGHT_TO_LEFT = "rightToLeft"
		private const val PROPERTY_PARAMS_BOTTOM_TO_BOTTOM = "bottomToBottom"
		private const val PROPERTY_PARAMS_BOTTOM_TO_TOP = "bottomToTop"

		private const val PROPERTY_VISIBILITY = "visibility"
	}
}
