package com.dalleto.app;

public final class R {
    private R(){}
    public static final class id{
        public static int bar=0x7f080051,batteryRows=0x7f080054,chargeRows=0x7f080063,clearBtn=0x7f080068,clock=0x7f08006c,date=0x7f08007c,empty=0x7f08009e,historyBtn=0x7f0800c1,label=0x7f0800d4,level=0x7f0800da,levels=0x7f0800db,list=0x7f0800df,lockBar=0x7f0800e2,lockContent=0x7f0800e3,lockLevel=0x7f0800e4,lockRows=0x7f0800e5,lockStatus=0x7f0800e6,minutes=0x7f080103,powerBar=0x7f080152,powerBox=0x7f080153,powerText=0x7f080154,previewBtn=0x7f080156,rate=0x7f08015a,root=0x7f080163,statusLine=0x7f080199,summary=0x7f08019e,switchLock=0x7f08019f,switchNotif=0x7f0801a0,value=0x7f0801d7,
wBar=0x7f0801df,wLevel=0x7f0801e0,wLine1=0x7f0801e1,wLine2=0x7f0801e2,wLine3=0x7f0801e3,wRoot=0x7f0801e4,wStatus=0x7f0801e5; private id(){}
    }
    public static final class layout{
        public static int activity_history=0x7f0b001c,activity_lock=0x7f0b001d,activity_main=0x7f0b001e,item_history=0x7f0b0031,item_row=0x7f0b0032,widget_battery=0x7f0b0070; private layout(){}
    }
    public static final class string{
        public static int app_name=0x7f0f001c,widget_desc=0x7f0f00bb,lock_setting=0x7f0f0041,notif_setting=0x7f0f00a8,history=0x7f0f003e,monitoring=0x7f0f0068,charger_connected=0x7f0f0033,card_battery=0x7f0f002b,card_charging=0x7f0f002c,settings=0x7f0f00b5,no_history=0x7f0f00a7,clear_history=0x7f0f0034,confirm_clear=0x7f0f0036,open_history=0x7f0f00a9,tap_for_details=0x7f0f00b9,ch_live=0x7f0f002d,ch_monitor=0x7f0f002f,ch_lock=0x7f0f002e,
power_label=0x7f0f00af,preview_lock=0x7f0f00b0,delete=0x7f0f0037,tap_to_close=0x7f0f00ba; private string(){}
    }
    public static final class style{
        public static int Theme_DalleTo=0x7f100221,Theme_DalleTo_Lock=0x7f100222,Theme_DalleTo_NoBar=0x7f100223; private style(){}
    }
    public static final class mipmap{ public static int ic_launcher=0x7f0d0000; private mipmap(){} }
    public static final class color{ public static int icon_bg=0x7f05005f,lock_bg=0x7f050060,widget_bg=0x7f050307,widget_text=0x7f050308,widget_text_dim=0x7f050309; private color(){} }
    public static final class drawable{ public static int ic_launcher_background=0x7f070094,ic_launcher_foreground=0x7f070095,ic_launcher_monochrome=0x7f070096,ic_logo=0x7f070097,ic_stat_battery=0x7f0700a0,widget_bg=0x7f0700ed; private drawable(){} }
    public static final class xml{ public static int battery_widget_info=0x7f120000; private xml(){} }
}
