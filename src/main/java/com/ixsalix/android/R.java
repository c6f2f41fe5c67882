package com.ixsalix.android;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static int black=0x7f030000;
        public static int white=0x7f030001;
        public static int transparent=0x7f030002;
        public static int gray=0x7f030003;
    }
    public static final class dimen {
        /** 登录对话框的左边距
         
         <p>This is a dimension resource.
         
         */
        public static int dialog_left_margin=0x7f040000;
        /** 登录对话框的上边距
         
         <p>This is a dimension resource.
         
         */
        public static int dialog_top_margin=0x7f040001;
        /** 登录对话框的右边距
         
         <p>This is a dimension resource.
         
         */
        public static int dialog_right_margin=0x7f040002;
        /** 登录对话框的下边距
         
         <p>This is a dimension resource.
         
         */
        public static int dialog_bottom_margin=0x7f040003;
        /** 登录对话框的关闭按钮的右边距
         
         <p>This is a dimension resource.
         
         */
        public static int dialog_btn_close_right_margin=0x7f040004;
        /** 登录对话框的关闭按钮的上边距
         
         <p>This is a dimension resource.
         
         */
        public static int dialog_btn_close_top_margin=0x7f040005;
        /** 登录对话框的左边的图标的左边距
         
         <p>This is a dimension resource.
         
         */
        public static int dialog_title_logo_left_margin=0x7f040006;
        /** 登录对话框的标题栏的高度
         
         <p>This is a dimension resource.
         
         */
        public static int dialog_title_height=0x7f040007;
    }
    public static final class drawable {
        public static int dialog_bg=0x7f020000;
        public static int ic_launcher=0x7f020001;
    }
    public static final class string {
        public static int app_name=0x7f050000;
        /** 应用程序默认使用的语言缩写
         
         <p>This is a string value.
         
         */
        public static int defaultlocale=0x7f050001;
    }
    public static final class style {
        public static int ContentOverlay=0x7f060000;
    }
}
