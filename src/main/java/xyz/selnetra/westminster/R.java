package xyz.selnetra.westminster;

public final class R {
    private R() {}
    public static final class mipmap { public static int ships_watch_icon = 0x7f020000; private mipmap() {} }
    public static final class drawable { public static int ships_watch_icon = 0x7f010000; private drawable() {} }
    public static final class raw { public static int ships_bell_standard=0x7f030009, ships_bell_final=0x7f030008, ship_01=0x7f030000, ship_02=0x7f030001, ship_03=0x7f030002, ship_04=0x7f030003, ship_05=0x7f030004, ship_06=0x7f030005, ship_07=0x7f030006, ship_08=0x7f030007; private raw() {} }
}
