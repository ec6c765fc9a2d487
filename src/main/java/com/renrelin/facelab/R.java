package com.renrelin.facelab;

public final class R {
    public static final class anim {
        public static final int blendin=0x7f040000;
        public static final int blendout=0x7f040001;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int free_version=0x7f050000;
    }
    public static final class drawable {
        public static final int buttonbarbackground=0x7f020000;
        public static final int defaultface_1=0x7f020001;
        public static final int defaultface_2=0x7f020002;
        public static final int defaultface_3=0x7f020003;
        public static final int defaultface_4=0x7f020004;
        public static final int eye=0x7f020005;
        public static final int eyesmask=0x7f020006;
        public static final int facehole=0x7f020007;
        public static final int facetemplate=0x7f020008;
        public static final int feature_graphic_aurora=0x7f020009;
        public static final int feature_graphic_facelab=0x7f02000a;
        public static final int glasspipes=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int logo=0x7f02000d;
        public static final int mainmenu_apparatus=0x7f02000e;
        public static final int mainmenu_cupboard=0x7f02000f;
        public static final int mainmenulogo=0x7f020010;
        public static final int menu_divider=0x7f020011;
        public static final int mouthmask=0x7f020012;
        public static final int nosemask=0x7f020013;
        public static final int notavailable=0x7f020014;
        public static final int splashlogo=0x7f020015;
        public static final int thumbmask=0x7f020016;
    }
    public static final class id {
        public static final int BlendImage=0x7f070005;
        public static final int BlendProgressBar=0x7f070006;
        public static final int CameraButton=0x7f070012;
        public static final int GalleryButton=0x7f070014;
        public static final int MaybeLaterButton=0x7f070004;
        public static final int NewBlendButton=0x7f070007;
        public static final int OkButton=0x7f070016;
        public static final int SelectFacesBlendButton=0x7f070013;
        public static final int SelectFacesButton=0x7f07000f;
        public static final int ShareButton=0x7f070008;
        public static final int TextView01=0x7f070010;
        public static final int TextView03=0x7f07000b;
        public static final int VersionView=0x7f07000a;
        public static final int auroraPromo=0x7f070003;
        public static final int faceLabPromo=0x7f070001;
        public static final int goButton=0x7f07000e;
        public static final int gridview=0x7f070011;
        public static final int mainmenu_apparatus=0x7f07000d;
        public static final int mainmenu_cupboard=0x7f07000c;
        public static final int mainmenulogo=0x7f070009;
        public static final int scaleandrotate=0x7f070015;
        public static final int textView1=0x7f070000;
        public static final int textView2=0x7f070002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int help_blend_buttontext=0x7f060011;
        public static final int help_blend_text=0x7f060010;
        public static final int help_blend_title=0x7f06000f;
        public static final int help_cameracapture_buttontext=0x7f06000b;
        public static final int help_cameracapture_text=0x7f06000a;
        public static final int help_cameracapture_title=0x7f060009;
        public static final int help_mainmenu_buttontext=0x7f060004;
        public static final int help_mainmenu_text=0x7f060002;
        public static final int help_mainmenu_title=0x7f060003;
        public static final int help_selectfaces_buttontext=0x7f060008;
        public static final int help_selectfaces_text=0x7f060007;
        public static final int help_selectfaces_title=0x7f060006;
        public static final int help_setupface_buttontext=0x7f06000e;
        public static final int help_setupface_text=0x7f06000d;
        public static final int help_setupface_title=0x7f06000c;
        public static final int preferences_name=0x7f060005;
        public static final int share_heading=0x7f060001;
    }
    public static final class layout {
        public static final int ad=0x7f030000;
        public static final int blend=0x7f030001;
        public static final int mainmenu=0x7f030002;
        public static final int selectfaces=0x7f030003;
        public static final int setupface=0x7f030004;
        public static final int splash=0x7f030005;
    }
}
