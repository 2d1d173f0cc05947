/*
 * Carries the order and cardholder strings that XmlParser fills. A type 2 reply sets every field,
 * each to null when its element is absent, while a type 6 reply sets only bankInfo. The setters
 * store values as given, without checks.
 */
package com.lanvilio.chinapay.data;

/**
 * 订单及持卡人信息
 */
public final class OrderInfo
{
    private String merchantName;
    private String productName;
    /**
     * Filled from the merchantOrderAmt element and kept as text, not as a number.
     */
    private String money;
    /**
     * Comes from the panType element; the card number below comes from pan.
     */
    private String cardType;
    private String cardNum;
    /**
     * Comes from realName; the phone below comes from mobileNumber.
     */
    private String name;
    /**
     * The payment test expects the code 01 here after submitting with the spinner's first entry.
     */
    private String idType;
    private String idNo;
    private String phone;
    private String email;
    /**
     * The only field a type 6 reply sets; the payment test reads a bank name here.
     */
    private String bankInfo;

    public String getMerchantName()
    {
        return merchantName;
    }

    public void setMerchantName(String merchantName)
    {
        this.merchantName = merchantName;
    }

    public String getProductName()
    {
        return productName;
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public String getMoney()
    {
        return money;
    }

    public void setMoney(String money)
    {
        this.money = money;
    }

    public String getCardType()
    {
        return cardType;
    }

    public void setCardType(String cardType)
    {
        this.cardType = cardType;
    }

    public String getCardNum()
    {
        return cardNum;
    }

    public void setCardNum(String cardNum)
    {
        this.cardNum = cardNum;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getIdType()
    {
        return idType;
    }

    public void setIdType(String idType)
    {
        this.idType = idType;
    }

    public String getIdNo()
    {
        return idNo;
    }

    public void setIdNo(String idNo)
    {
        this.idNo = idNo;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getBankInfo()
    {
        return bankInfo;
    }

    public void setBankInfo(String bankInfo)
    {
        this.bankInfo = bankInfo;
    }
}
