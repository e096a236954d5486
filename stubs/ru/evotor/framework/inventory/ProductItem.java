// Stand-in for the Evotor SDK, written for this build: an item of the terminal's catalogue, a
// product or a group. Java, as the callers use it both through getters and as properties, and
// rebuild it from nullable values.
package ru.evotor.framework.inventory;

import java.math.BigDecimal;
import ru.evotor.framework.receipt.Measure;
import ru.evotor.framework.receipt.TaxNumber;

public abstract class ProductItem {
    private final String uuid;
    private final String parentUuid;
    private final String code;
    private final String name;
    private final TaxNumber taxNumber;

    ProductItem(String uuid, String parentUuid, String code, String name, TaxNumber taxNumber) {
        this.uuid = uuid;
        this.parentUuid = parentUuid;
        this.code = code;
        this.name = name;
        this.taxNumber = taxNumber;
    }

    public String getUuid() { return uuid; }
    public String getParentUuid() { return parentUuid; }
    public String getCode() { return code; }
    public String getName() { return name; }
    public TaxNumber getTaxNumber() { return taxNumber; }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((ProductItem) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() { return uuid.hashCode(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + uuid + ", " + name + ")"; }

    public static final class ProductGroup extends ProductItem {
        public ProductGroup(String uuid, String parentUuid, String code, String name, TaxNumber taxNumber) {
            super(uuid, parentUuid, code, name, taxNumber);
        }
    }

    public static final class Product extends ProductItem {
        private final ProductType type;
        private final BigDecimal price;
        private final BigDecimal costPrice;
        private final BigDecimal quantity;
        private final String description;
        private final Measure measure;
        private final BigDecimal alcoholByVolume;
        private final Long alcoholProductKindCode;
        private final BigDecimal tareVolume;
        private final String classificationCode;
        private final AllowPartialRealization allowPartialRealization;
        private final Boolean isExcisable;
        private final Boolean isAgeLimited;

        public Product(String uuid, String parentUuid, String code, String name, TaxNumber taxNumber, ProductType type,
                       BigDecimal price, BigDecimal costPrice, BigDecimal quantity, String description, Measure measure,
                       BigDecimal alcoholByVolume, Long alcoholProductKindCode, BigDecimal tareVolume,
                       String classificationCode, AllowPartialRealization allowPartialRealization,
                       Boolean isExcisable, Boolean isAgeLimited) {
            super(uuid, parentUuid, code, name, taxNumber);
            this.type = type;
            this.price = price;
            this.costPrice = costPrice;
            this.quantity = quantity;
            this.description = description;
            this.measure = measure;
            this.alcoholByVolume = alcoholByVolume;
            this.alcoholProductKindCode = alcoholProductKindCode;
            this.tareVolume = tareVolume;
            this.classificationCode = classificationCode;
            this.allowPartialRealization = allowPartialRealization;
            this.isExcisable = isExcisable;
            this.isAgeLimited = isAgeLimited;
        }

        public ProductType getType() { return type; }
        public BigDecimal getPrice() { return price; }
        public BigDecimal getCostPrice() { return costPrice; }
        public BigDecimal getQuantity() { return quantity; }
        public String getDescription() { return description; }
        public Measure getMeasure() { return measure; }
        public BigDecimal getAlcoholByVolume() { return alcoholByVolume; }
        public Long getAlcoholProductKindCode() { return alcoholProductKindCode; }
        public BigDecimal getTareVolume() { return tareVolume; }
        public String getClassificationCode() { return classificationCode; }
        public AllowPartialRealization getAllowPartialRealization() { return allowPartialRealization; }
        public Boolean getIsExcisable() { return isExcisable; }
        public Boolean getIsAgeLimited() { return isAgeLimited; }
    }

    public enum AllowPartialRealization { NEVER, ON_DEMAND }
}
