/*
 * Models a modifier attached to an order position and turns it into an Evotor receipt Position.
 * The constructor copies the product uuid, code, type, measure and tax number from the main
 * product, or uses neutral defaults when that product is null. Name, price, discounted price and
 * quantity stay mutable through setters. toPosition reads them at call time, so changes made
 * before the call are reflected in the receipt line. The owning OrderPosition is held only weakly.
 */
package ru.lorvabex.evotor.restaurant.data;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import ru.evotor.framework.inventory.ProductItem;
import ru.evotor.framework.inventory.ProductType;
import ru.evotor.framework.receipt.ExtraKey;
import ru.evotor.framework.receipt.Measure;
import ru.evotor.framework.receipt.Position;
import ru.evotor.framework.receipt.TaxNumber;
import ru.lorvabex.evotorhelpers.ReceiptsHelper;

public class PositionModificator {

    /**
     * Generated once per instance and used as the Position uuid, so repeated toPosition calls on
     * one instance share a uuid while separate instances differ.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final String modificatorUuid;
    private final String productUuid;
    private final String productCode;
    private final ProductType productType;
    private final String measureName;
    private final int measurePrecision;
    private final TaxNumber taxNumber;

    private String name;
    private BigDecimal price;
    private BigDecimal priceWithDiscountPosition;
    private BigDecimal quantity;

    /**
     * It is transient, so Java serialization skips it. getOwner requires setOwner to have been
     * called, and it returns null once the owner has been garbage collected.
     */
    private transient WeakReference<OrderPosition> owner;

    public PositionModificator(String modificatorUuid, ProductItem.Product mainProduct, String name, BigDecimal price) {

        this.modificatorUuid = modificatorUuid;

        // Without a main product the modifier becomes a NORMAL product with an empty measure name,
        // precision 0 and no tax number.
        if (mainProduct != null) {
            productUuid = mainProduct.getUuid();
            productCode = mainProduct.getCode();
            productType = mainProduct.getType();
            measureName = mainProduct.getMeasure().getName();
            measurePrecision = mainProduct.getMeasure().getPrecision();
            taxNumber = mainProduct.getTaxNumber();
        } else {
            productUuid = null;
            productCode = null;
            productType = ProductType.NORMAL;
            measureName = "";
            measurePrecision = 0;
            taxNumber = null;
        }

        this.name = name;
        this.price = price;
        // The discounted price starts equal to the price and the quantity starts at 1 until the
        // setters change them.
        priceWithDiscountPosition = price;
        quantity = BigDecimal.ONE;
    }

    /**
     * Multiplies the quantity by the position-discounted price, not by the base price; for
     * example, 2 × 150.00 gives 300.00.
     */
    public BigDecimal getTotalWithoutDocumentDiscount() {
        return quantity.multiply(priceWithDiscountPosition);
    }

    public void setOwner(OrderPosition owner) {
        this.owner = new WeakReference<>(owner);
    }

    public OrderPosition getOwner() {
        return owner.get();
    }

    public Position toPosition() {
        Set<ExtraKey> extraKeys = new HashSet<>();
        // The extra key carries the modificator uuid inside a small JSON object, so the receipt
        // position keeps a link to the modifier it came from.
        extraKeys.add(new ExtraKey("{ \"modificator_uuid\":\"" + modificatorUuid + "\" }", "YOUR_EVOTOR_APP_UUID",null));
        return new Position(
                uuid,
                productUuid,
                productCode,
                productType,
                name,
                new Measure(measureName, measurePrecision, ReceiptsHelper.INSTANCE.measureNameToCode(measureName)),
                taxNumber,
                price,
                priceWithDiscountPosition,
                quantity,
                null,
                null,
                null,
                null,
                null,
                extraKeys,
                null);
    }

    public String getModificatorUuid() {
        return modificatorUuid;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setPriceWithDiscountPosition(BigDecimal priceWithDiscountPosition) {
        this.priceWithDiscountPosition = priceWithDiscountPosition;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }
}
