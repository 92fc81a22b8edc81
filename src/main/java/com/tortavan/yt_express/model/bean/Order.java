package com.tortavan.yt_express.model.bean;

import java.util.List;

public class Order {
    // 基础数据录入
    // 订单类型（正常代送正常取消退货取消）	1：正常订单 2：特殊订单（原单退回，选择取消订单 自动透传参数）
    public int expressOrderType;
    // 物品类型名称	   digital：数码用品 documents：文件 snack：日用品
    public String itemTypeName;
    // 物品重量	kg
    public double weight;
    // 物品价值
    public double goodsValue;
    // 配送方式名称
    public String distributionModeName;
    // 距离
    public double distance;
    // 订单总费用
    public double price;
    // 发件人姓名
    public String senderName;
    // 发件人手机号
    public String senderMobile;
    // 发件人地址
    public String senderAddress;
    // 发件人纬度
    public String senderLatitude;
    // 发件人经度
    public String senderLongitude;
    // 收件人姓名
    public String receiverName;
    // 收件人手机号
    public String receiverMobile;
    // 收件人地址
    public String receiverAddress;
    // 收件人纬度
    public String receiverLatitude;
    // 收件人经度
    public String receiverLongitude;

    // 资讯信息
    // 订单编号
    public int orderId;
    // 订单创建时间
    public String createTime;
    // 配送人员id
    public int deliverUserId;
    // 配送人员姓名
    public String deliverUserName;
    // 配送人员电话
    public String deliverUserMobile;
    // 订单状态码	7：已取消
    public int status;         // 订单状态码
    // 订单类型名称
    public String orderTypeName;
    // 描述显示订单状态   已取消
    public String statusName;
    // 订单备注
    public String remark;
    // 物品图片
    public String photoUrl;
    // 提供服务的团队
    public List<TeamModel> appointTeamList;
    // 损坏发票/改正印
    public String receiveInvoiceImage;
    // 损坏发票的备注
    public String receiveRemark;
    // 用户id
    public int userId;
    // 夜间费用
    public double nightAddPrice;
    // 加价费用
    public double orderIncrease;
    // 优惠卷
    public String couponPrice;
    // 天气费用
    public double weatherAddPrice;
    // 折扣
    public int discount;

    public EvaluationRecord evaluationRecord;
    public static class EvaluationRecord{
        // 评分
        public int score;
        // 评价
        public String content;
        public String[] labels;     // 配送标签
    }

    /**
     * 专用字断
     */

    // 退货说明
    // (上方的 收件人姓名，手机号，地址，经纬度)

    // 预约字段
    public String appointServiceTime;    // 提供服务时间
}
