/*
 * Serializable holder for one order. It carries the goods shown, the recipient, and two parties
 * (apply and buyer), each with an ID, code, nickname, role type, avatar and chat ID. It also holds
 * a timestamp per stage, money totals, the order status and complaint flags, and two log lists.
 * Every member is a plain getter or setter with no checks, so values are stored exactly as given,
 * including nulls and out-of-range codes.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;
import java.util.List;

public class Order implements Serializable {

    /**
     * Java serialization compares this value; changing it makes Order instances serialized earlier
     * fail to read back with InvalidClassException.
     */
    private static final long serialVersionUID = -5464464646441L;

    /**
     * The recipient's contact details, as shown on the order.
     */
    private String consignee;// 收件人
    private String phone;// 收件人电话
    private String address;// 收件地址
    /**
     * The goods snapshot: ID, first image, description and unit price.
     */
    private int goodsId;
    private String firstImageUrl;
    private String description;
    /**
     * The price is kept as a String, unlike the double totals; nothing here parses it.
     */
    private String price;
    private int orderNum;// 产品数量（购买件数）
    private String leaveMessage;// 产品留言

    /**
     * The apply fields mirror the buyer fields below one to one; keep both groups in step when
     * adding a party attribute.
     */
    private int applyUserId;
    private String applyUserCode;
    private String applyNickName;
    private int applyRoleType;
    private String applyAvatar;
    private String applyHxUId;

    private int buyerUserId;
    private String buyerUserCode;
    private String buyerNickName;
    private int buyerRoleType;
    private String buyerAvatar;
    private String buyerHxUId;

    /**
     * The order number is a String, while invoiceNo is an int.
     */
    private String orderNo;
    /**
     * There is one long per stage; a stage never set reads as 0, the Java default.
     */
    private long applyTimeStamp;
    private long payTimeStamp;
    private long shippingTimeStamp;
    private long confirmTimeStamp;
    private long refundTimeStamp;
    private int goodsImagesCount;

    /**
     * The int codes here match the String constants below, for example 4 and CONFIRM_SEND "4".
     */
    private int orderStatus;// 订单状态：1设置价格阶段、2交保证金阶段、3全额退款阶段、4确认发货阶段、5确认收货阶段、6.订单关闭
    private int isComplained;// 是否正在申诉中，1正在申诉中、0没有申诉
    /**
     * The amounts are double, so sums carry binary rounding; for example, 0.1 + 0.2 yields
     * 0.30000000000000004.
     */
    private double totalBailAmount;
    private double totalBalanceAmount;
    private double totalRefundAmount;
    private int invoiceNo;
    
    private double totalAmount;
    
    private int dataVN;
    /**
     * Both log lists stay null until a setter or deserialization fills them; setters keep the list
     * reference passed in.
     */
    private List<LogModel> optLogList;
    private List<LogModel> cashLogList;
    private int payable;// 支付接口是否有异常：0异常、1正常
    private double totalHasPaidAmount;
    private int isMarkScored;// 是否已评分 1已评分  0未评分
    
    /**
     * Stage codes stored as Strings, while orderStatus is an int. Comparing needs a conversion,
     * for example String.valueOf(getOrderStatus()).equals(CONFIRM_SEND) for status 4.
     */
    public static final String SETTING_PRICE = "1";
    public static final String BACK_DEPOSIT = "2";
    public static final String BACK_ALL = "3";
    public static final String CONFIRM_SEND = "4";
    public static final String CONFIRM_ORDER = "5";
    public static final String CLOSE_ORDER = "6";

    public int getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId = goodsId;
    }

    public String getFirstImageUrl() {
        return firstImageUrl;
    }

    public void setFirstImageUrl(String firstImageUrl) {
        this.firstImageUrl = firstImageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getLeaveMessage() {
        return leaveMessage;
    }

    public void setLeaveMessage(String leaveMessage) {
        this.leaveMessage = leaveMessage;
    }

    public String getConsignee() {
        return consignee;
    }

    public void setConsignee(String consignee) {
        this.consignee = consignee;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public int getApplyUserId() {
        return applyUserId;
    }

    public void setApplyUserId(int applyUserId) {
        this.applyUserId = applyUserId;
    }

    public String getApplyUserCode() {
        return applyUserCode;
    }

    public void setApplyUserCode(String applyUserCode) {
        this.applyUserCode = applyUserCode;
    }

    public String getApplyNickName() {
        return applyNickName;
    }

    public void setApplyNickName(String applyNickName) {
        this.applyNickName = applyNickName;
    }

    public int getApplyRoleType() {
        return applyRoleType;
    }

    public void setApplyRoleType(int applyRoleType) {
        this.applyRoleType = applyRoleType;
    }

    public String getApplyAvatar() {
        return applyAvatar;
    }

    public void setApplyAvatar(String applyAvatar) {
        this.applyAvatar = applyAvatar;
    }

    public int getBuyerUserId() {
        return buyerUserId;
    }

    public void setBuyerUserId(int buyerUserId) {
        this.buyerUserId = buyerUserId;
    }

    public String getBuyerUserCode() {
        return buyerUserCode;
    }

    public void setBuyerUserCode(String buyerUserCode) {
        this.buyerUserCode = buyerUserCode;
    }

    public String getBuyerNickName() {
        return buyerNickName;
    }

    public void setBuyerNickName(String buyerNickName) {
        this.buyerNickName = buyerNickName;
    }

    public int getBuyerRoleType() {
        return buyerRoleType;
    }

    public void setBuyerRoleType(int buyerRoleType) {
        this.buyerRoleType = buyerRoleType;
    }

    public String getBuyerAvatar() {
        return buyerAvatar;
    }

    public void setBuyerAvatar(String buyerAvatar) {
        this.buyerAvatar = buyerAvatar;
    }

    public String getApplyHxUId() {
        return applyHxUId;
    }

    public void setApplyHxUId(String applyHxUId) {
        this.applyHxUId = applyHxUId;
    }

    public String getBuyerHxUId() {
        return buyerHxUId;
    }

    public void setBuyerHxUId(String buyerHxUId) {
        this.buyerHxUId = buyerHxUId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public long getApplyTimeStamp() {
        return applyTimeStamp;
    }

    public void setApplyTimeStamp(long applyTimeStamp) {
        this.applyTimeStamp = applyTimeStamp;
    }

    public long getPayTimeStamp() {
        return payTimeStamp;
    }

    public void setPayTimeStamp(long payTimeStamp) {
        this.payTimeStamp = payTimeStamp;
    }

    public long getShippingTimeStamp() {
        return shippingTimeStamp;
    }

    public void setShippingTimeStamp(long shippingTimeStamp) {
        this.shippingTimeStamp = shippingTimeStamp;
    }

    public long getConfirmTimeStamp() {
        return confirmTimeStamp;
    }

    public void setConfirmTimeStamp(long confirmTimeStamp) {
        this.confirmTimeStamp = confirmTimeStamp;
    }

    public long getRefundTimeStamp() {
        return refundTimeStamp;
    }

    public void setRefundTimeStamp(long refundTimeStamp) {
        this.refundTimeStamp = refundTimeStamp;
    }

    public int getGoodsImagesCount() {
        return goodsImagesCount;
    }

    public void setGoodsImagesCount(int goodsImagesCount) {
        this.goodsImagesCount = goodsImagesCount;
    }

    /**
     * Returns the raw int code; no range check is made, so values outside 1 to 6 pass through
     * unchanged.
     */
    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    /**
     * The value is 1 while a complaint is in progress and 0 otherwise, as the field comment
     * states; nothing here enforces it.
     */
    public int getIsComplained() {
        return isComplained;
    }

    public void setIsComplained(int isComplained) {
        this.isComplained = isComplained;
    }

    public double getTotalBailAmount() {
        return totalBailAmount;
    }

    public void setTotalBailAmount(double totalBailAmount) {
        this.totalBailAmount = totalBailAmount;
    }

    public double getTotalBalanceAmount() {
        return totalBalanceAmount;
    }

    public void setTotalBalanceAmount(double totalBalanceAmount) {
        this.totalBalanceAmount = totalBalanceAmount;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(int invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public int getDataVN() {
        return dataVN;
    }

    public void setDataVN(int dataVN) {
        this.dataVN = dataVN;
    }

    /**
     * May return null; callers iterating the list must check first.
     */
    public List<LogModel> getOptLogList() {
        return optLogList;
    }

    public void setOptLogList(List<LogModel> optLogList) {
        this.optLogList = optLogList;
    }

    public List<LogModel> getCashLogList() {
        return cashLogList;
    }

    public void setCashLogList(List<LogModel> cashLogList) {
        this.cashLogList = cashLogList;
    }

    /**
     * As the field note states, 0 marks the payment interface as abnormal and 1 as normal.
     */
    public int getPayable() {
        return payable;
    }

    public void setPayable(int payable) {
        this.payable = payable;
    }

    public double getTotalHasPaidAmount() {
        return totalHasPaidAmount;
    }

    /**
     * As the field note states, 1 means scored and 0 means not scored.
     */
    public int getIsMarkScored() {
        return isMarkScored;
    }

    public void setIsMarkScored(int isMarkScored) {
        this.isMarkScored = isMarkScored;
    }

    public void setTotalHasPaidAmount(double totalHasPaidAmount) {
        this.totalHasPaidAmount = totalHasPaidAmount;
    }

    public double getTotalRefundAmount() {
        return totalRefundAmount;
    }

    public void setTotalRefundAmount(double totalRefundAmount) {
        this.totalRefundAmount = totalRefundAmount;
    }
}
