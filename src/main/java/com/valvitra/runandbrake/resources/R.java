package com.valvitra.runandbrake.resources;

public final class R {

    public static final class string {
        public static final int app_name = 2131099736;
    }

    public static final class color {
        public static final int notification_template_icon_bg = 2131361866;
        public static final int notification_template_icon_low_bg = 2131361867;
        public static final int ic_launcher_background = 2131361851;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492868;
    }

}
