/*
 * One supported-bank row filled by XmlParser type 7: icon is null without an icon element, and
 * flag is never null there.
 */
package com.lanvilio.chinapay.data;

/**
 * 支持的银行：名称和是否显示箭头
 */
public final class BankItem
{
    private String icon;
    private String flag;

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public String getFlag()
    {
        return flag;
    }

    public void setFlag(String flag)
    {
        this.flag = flag;
    }
}
