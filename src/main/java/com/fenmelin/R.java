package com.fenmelin;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int alert=0x7f020000;
        public static final int help_icon=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int link=0x7f020003;
        public static final int notification=0x7f020004;
        public static final int rect1=0x7f020005;
        public static final int rect1p=0x7f020006;
        public static final int widget1=0x7f020007;
        public static final int widget2=0x7f020008;
    }
    public static final class id {
        public static final int AlarmMessageTV=0x7f080000;
        public static final int btExit=0x7f080001;
        public static final int button_scan=0x7f080006;
        public static final int help=0x7f080014;
        public static final int linearLayout1=0x7f080008;
        public static final int mainTitleImg=0x7f08000a;
        public static final int new_devices=0x7f080005;
        public static final int paired_devices=0x7f080003;
        public static final int pd_seekbar=0x7f080016;
        public static final int pd_val=0x7f080015;
        public static final int scoRL=0x7f08000b;
        public static final int scoRL2=0x7f08000d;
        public static final int scrollView1=0x7f080007;
        public static final int text2=0x7f08000c;
        public static final int textView1=0x7f080009;
        public static final int title_new_devices=0x7f080004;
        public static final int title_paired_devices=0x7f080002;
        public static final int bthConnRL=0x7f08000e;
        public static final int bthConnText=0x7f08000f;
        public static final int bthServerRL=0x7f080010;
        public static final int bthDisconnRL=0x7f080011;
        public static final int connDeviceName=0x7f080012;
        public static final int settingRL=0x7f080013;
        public static final int wid_toggle=0x7f080017;
    }
    public static final class layout {
        public static final int alarm_main=0x7f030000;
        public static final int device_list=0x7f030001;
        public static final int device_name=0x7f030002;
        public static final int help=0x7f030003;
        public static final int main=0x7f030004;
        public static final int pref=0x7f030005;
        public static final int seekbar_dlg=0x7f030006;
        public static final int widget1x1=0x7f030007;
    }
    public static final class raw {
        public static final int beep=0x7f050000;
    }
    public static final class string {
        public static final int activity_name=0x7f060039;
        public static final int alarm_title=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int button_scan=0x7f060025;
        public static final int helpText=0x7f060038;
        public static final int helpTitle=0x7f060037;
        public static final int main_connectFailToast=0x7f060011;
        public static final int main_connectWaitingStop=0x7f06000c;
        public static final int main_connectWaitingStopComplete=0x7f06000d;
        public static final int main_connectWaitingText=0x7f06000b;
        public static final int main_connectWaitingTitle=0x7f06000a;
        public static final int main_connectedToast=0x7f060010;
        public static final int main_connectingPlgDlgText=0x7f060006;
        public static final int main_connectingPlgDlgTitle=0x7f060005;
        public static final int main_defaultAlarmMessage=0x7f060004;
        public static final int main_disableBluetoothToast=0x7f060007;
        public static final int main_requestBluetooth=0x7f060008;
        public static final int main_stopObserveMenuText=0x7f06000f;
        public static final int main_summary=0x7f060012;
        public static final int main_userdisconnect=0x7f060009;
        public static final int main_userdisconnectedToast=0x7f060003;
        public static final int main_warningToast=0x7f06000e;
        public static final int main_workingProgress=0x7f060002;
        public static final int menu_connObserve=0x7f060017;
        public static final int menu_connObserveSummary=0x7f060018;
        public static final int menu_disconnect=0x7f06001b;
        public static final int menu_disconnectSummary=0x7f06001c;
        public static final int menu_scoObserve=0x7f060013;
        public static final int menu_scoObserveStop=0x7f060015;
        public static final int menu_scoObserveStopSummary=0x7f060016;
        public static final int menu_scoObserveSummary=0x7f060014;
        public static final int menu_server=0x7f060019;
        public static final int menu_serverSummary=0x7f06001a;
        public static final int menu_setting=0x7f06001d;
        public static final int menu_settingSummary=0x7f06001e;
        public static final int none_found=0x7f060022;
        public static final int none_paired=0x7f060021;
        public static final int pref_alarmMessage=0x7f060027;
        public static final int pref_alarmMessageSummary=0x7f060028;
        public static final int pref_catAlarm=0x7f060026;
        public static final int pref_catBluetoothConnect=0x7f060031;
        public static final int pref_firstVolume=0x7f060029;
        public static final int pref_firstVolumeSummary=0x7f06002a;
        public static final int pref_maxAlarmTime=0x7f06002d;
        public static final int pref_maxAlarmTimeSummary=0x7f06002e;
        public static final int pref_setPing=0x7f060032;
        public static final int pref_setPingSummary=0x7f060033;
        public static final int pref_setVibrate=0x7f06002f;
        public static final int pref_setVibrateSummary=0x7f060030;
        public static final int pref_volume=0x7f06002b;
        public static final int pref_volumeSummary=0x7f06002c;
        public static final int scanning=0x7f06001f;
        public static final int select_device=0x7f060020;
        public static final int title_other_devices=0x7f060024;
        public static final int title_paired_devices=0x7f060023;
        public static final int service_nfMessage=0x7f060034;
        public static final int service_nfText=0x7f060036;
        public static final int service_nfTitle=0x7f060035;
    }
    public static final class style {
        public static final int linkIcon=0x7f070003;
        public static final int summaryText=0x7f070002;
        public static final int menuListText=0x7f070001;
        public static final int menuListRayout=0x7f070000;
        public static final int delimeter=0x7f070004;
    }
    public static final class xml {
        public static final int widget1x1_provider=0x7f040000;
    }
}
