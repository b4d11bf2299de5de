/*
 * Holds one work-order detail as twenty string fields. It can be built through the nested Builder
 * or through the public no-argument constructor followed by setters. The Builder collects values
 * with chained setters. Its build method passes the Builder to a private constructor, which copies
 * each field out through the Builder's static getters. Fields that are never set on either path
 * stay null. The object stays mutable after building, because every field also has a public
 * setter.
 */
package app.asset;

public class WorkOrderDetail {
    /**
     * All fields are plain strings with no parsing or checks. Numeric-looking values such as cost,
     * qty, estQty and the min and max values are kept exactly as given.
     */
    private String action;
    private String cost;
    private String descr;
    private String details;
    private String detailsId;
    private String estQty;
    private String maxVal;
    private String minVal;
    /**
     * The part, result and resultList fields each come in three numbered slots. Every getter and
     * setter reads or writes only its own slot, and nothing copies one slot into another.
     */
    private String part;
    private String part2;
    private String part3;
    private String qty;
    private String result;
    private String result2;
    private String result3;
    private String resultList;
    private String resultList2;
    private String resultList3;
    private String workOrderId;
    private String classify;

    /**
     * Collects the same fields as the outer class. workOrderId comes in through the constructor
     * and has no setter, so it is fixed for a given Builder. Every other field stays null until
     * its setter is called.
     */
    public static class Builder {

        private String part;
        private String part2;
        private String part3;
        private String result;
        private String result2;
        private String result3;
        private String resultList;
        private String resultList2;
        private String resultList3;
        private String cost;
        private String qty;
        private String action;
        private String details;
        private String descr;
        private String estQty;
        private String minVal;
        private String maxVal;
        private String detailsId;
        private String workOrderId;
        private String classify;

        public Builder(String workOrderId){
            this.workOrderId = workOrderId;
        }

        /**
         * These static accessors take the Builder as an argument instead of acting as instance
         * getters. The private WorkOrderDetail constructor reads every Builder field through them.
         */
        public static String getWorkOrderId(Builder b) {
            return b.workOrderId;
        }

        public static String getDetailsId(Builder b) {
            return b.detailsId;
        }

        public static String getPart(Builder b) {
            return b.part;
        }

        public static String getPart2(Builder b) {
            return b.part2;
        }

        public static String getPart3(Builder b) {
            return b.part3;
        }

        public static String getResult(Builder b) {
            return b.result;
        }

        public static String getResult2(Builder b) {
            return b.result2;
        }

        public static String getResult3(Builder b) {
            return b.result3;
        }

        public static String getResultList(Builder b) {
            return b.resultList;
        }

        public static String getResultList2(Builder b) {
            return b.resultList2;
        }

        public static String getResultList3(Builder b) {
            return b.resultList3;
        }

        public static String getClassify(Builder b) {
            return b.classify;
        }

        public static String getCost(Builder b) {
            return b.cost;
        }

        public static String getQty(Builder b) {
            return b.qty;
        }

        public static String getAction(Builder b) {
            return b.action;
        }

        public static String getDetails(Builder b) {
            return b.details;
        }

        public static String getDescr(Builder b) {
            return b.descr;
        }

        public static String getEstQty(Builder b) {
            return b.estQty;
        }

        public static String getMinVal(Builder b) {
            return b.minVal;
        }

        public static String getMaxVal(Builder b) {
            return b.maxVal;
        }


        /**
         * Each Builder setter stores its value and returns the same Builder, so calls can be
         * chained. Calling a setter twice keeps the later value.
         */
        public Builder setDetailsId(String detailsId) {
            this.detailsId = detailsId;
            return this;
        }

        public Builder setMaxVal(String maxVal) {
            this.maxVal = maxVal;
            return this;
        }

        public Builder setMinVal(String minVal) {
            this.minVal = minVal;
            return this;
        }

        public Builder setClassify(String classify) {
            this.classify = classify;
            return this;
        }
        public Builder setEstQty(String estQty) {
            this.estQty = estQty;
            return this;
        }

        public Builder setPart(String part) {
            this.part = part;
            return this;
        }

        public Builder setPart2(String part2) {
            this.part2 = part2;
            return this;
        }

        public Builder setPart3(String part3) {
            this.part3 = part3;
            return this;
        }

        /**
         * The argument is written to result and part is left unchanged. setResult2 and setResult3
         * likewise write only result2 and result3.
         */
        public Builder setResult(String part) {
            this.result = part;
            return this;
        }

        public Builder setResult2(String part) {
            this.result2 = part;
            return this;
        }

        public Builder setResult3(String part) {
            this.result3 = part;
            return this;
        }

        /**
         * The resultList slots are filled independently of the result slots, so setting one does
         * not set its partner.
         */
        public Builder setResultList(String resultList) {
            this.resultList = resultList;
            return this;
        }

        public Builder setResultList2(String resultList) {
            this.resultList2 = resultList;
            return this;
        }

        public Builder setResultList3(String resultList) {
            this.resultList3 = resultList;
            return this;
        }

        public Builder setCost(String cost) {
            this.cost = cost;
            return this;
        }

        public Builder setQty(String qty) {
            this.qty = qty;
            return this;
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setDetails(String details) {
            this.details = details;
            return this;
        }

        public Builder setDescr(String descr) {
            this.descr = descr;
            return this;
        }

        /**
         * Each call returns a new object with the Builder's current values. One Builder can
         * therefore produce several details, and later setter calls on it do not alter objects
         * already built, since the copied strings are immutable.
         */
        public WorkOrderDetail build() {
            return new WorkOrderDetail(this);
        }
    }
    /**
     * Every field starts as null, including workOrderId, until the public setters fill it.
     */
    public WorkOrderDetail(){

    }

    /**
     * Unlike the Builder, the outer class lets workOrderId change after creation.
     */
    public void setWorkOrderId(String workOrderId) {
        this.workOrderId = workOrderId;
    }
    /**
     * The outer setters return nothing, unlike the Builder's, so they cannot be chained.
     */
    public void setDetailsId(String detailsId) {
        this.detailsId = detailsId;
    }
    public void setMaxVal(String maxVal) {
        this.maxVal = maxVal;
    }

    public void setMinVal(String minVal) {
        this.minVal = minVal;
    }
    public void setPart(String part) {
        this.part = part;
    }

    public void setPart2(String part) {
        this.part2 = part;
    }

    public void setPart3(String part) {
        this.part3 = part;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setResult2(String result) {
        this.result2 = result;
    }

    public void setResult3(String result) {
        this.result3 = result;
    }

    public void setResultList(String resultList) {
        this.resultList = resultList;
    }

    public void setResultList2(String resultList) {
        this.resultList2 = resultList;
    }

    public void setResultList3(String resultList) {
        this.resultList3 = resultList;
    }

    /**
     * Getters return the stored reference unchanged, which is null when the field was never set on
     * either path.
     */
    public String getAction() {
        return this.action;
    }

    public String getClassify() {
        return this.classify;
    }

    public String getCost() {
        return this.cost;
    }

    public String getDescr() {
        return this.descr;
    }

    public String getDetails() {
        return this.details;
    }

    public String getEstQty() {
        return this.estQty;
    }

    public String getWorkOrderId(){
        return this.workOrderId;
    }
    public String getDetailsId(){
        return this.detailsId;
    }

    public String getMaxVal() {
        return this.maxVal;
    }

    public String getMinVal() {
        return this.minVal;
    }

    public String getPart() {
        return this.part;
    }

    public String getPart2() {
        return this.part2;
    }

    public String getPart3() {
        return this.part3;
    }

    public String getQty() {
        return this.qty;
    }

    public String getResult() {
        return this.result;
    }

    public String getResult2() {
        return this.result2;
    }

    public String getResult3() {
        return this.result3;
    }

    public String getResultList() {
        return this.resultList;
    }

    public String getResultList2() {
        return this.resultList2;
    }

    public String getResultList3() {
        return this.resultList3;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * WorkOrderDetailLoader calls this after build to fill classify only when its version check
     * passes.
     */
    public void setClassify(String classify) {
        this.classify = classify;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setEstQty(String estQty) {
        this.estQty = estQty;
    }

    /**
     * Copies all twenty Builder fields one at a time. A field added to the Builder must also be
     * copied here, or built objects will leave it null.
     */
    private WorkOrderDetail(Builder builder) {
        this.workOrderId = WorkOrderDetail.Builder.getWorkOrderId(builder);
        this.detailsId = WorkOrderDetail.Builder.getDetailsId(builder);
        this.cost = WorkOrderDetail.Builder.getCost(builder);
        this.qty = WorkOrderDetail.Builder.getQty(builder);
        this.action = WorkOrderDetail.Builder.getAction(builder);
        this.details = WorkOrderDetail.Builder.getDetails(builder);
        this.descr = WorkOrderDetail.Builder.getDescr(builder);
        this.estQty = WorkOrderDetail.Builder.getEstQty(builder);
        this.minVal = WorkOrderDetail.Builder.getMinVal(builder);
        this.maxVal = WorkOrderDetail.Builder.getMaxVal(builder);
        this.part  = WorkOrderDetail.Builder.getPart(builder);
        this.part2  = WorkOrderDetail.Builder.getPart2(builder);
        this.part3  = WorkOrderDetail.Builder.getPart3(builder);
        this.result  = WorkOrderDetail.Builder.getResult(builder);
        this.result2  = WorkOrderDetail.Builder.getResult2(builder);
        this.result3  = WorkOrderDetail.Builder.getResult3(builder);
        this.resultList  = WorkOrderDetail.Builder.getResultList(builder);
        this.resultList2  = WorkOrderDetail.Builder.getResultList2(builder);
        this.resultList3  = WorkOrderDetail.Builder.getResultList3(builder);
        // A Builder that never received setClassify yields null here. WorkOrderDetailLoader does
        // not use the Builder for this field and sets it on the built object instead.
        this.classify = Builder.getClassify(builder);
    }

};
