package com.lannefen.lekaremote;

public final class R {
public static final class drawable{
public static final int launcher=0x7f010000;
public static final int launcher_mono=0x7f010001;
}
public static final class mipmap{
public static final int app_icon=0x7f020000;
}
public static final class raw{
public static final int connections=0x7f030000;
public static final int home=0x7f030001;
public static final int launcher=0x7f030002;
public static final int launcher_css=0x7f030003;
}
public static final class style{
public static final int ViewerTheme=0x7f040000;
}
}
