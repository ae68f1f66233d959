package com.quaretix.video.app.ui.save;

// Case indices for switches over ShareFragment.ShareType.
public final class ShareTypeSwitchMap {
    /**
     * Maps each ShareType ordinal to a stable case number from 1 to 5. Entries not listed stay 0,
     * which matches no case.
     */
    public static final int[] $SwitchMap$com$prome$video$app$ui$save$ShareFragment$ShareType = new int[ShareFragment.ShareType.values().length];

    static {
        $SwitchMap$com$prome$video$app$ui$save$ShareFragment$ShareType[ShareFragment.ShareType.Instagram.ordinal()] = 1;
        $SwitchMap$com$prome$video$app$ui$save$ShareFragment$ShareType[ShareFragment.ShareType.WhatsApp.ordinal()] = 2;
        $SwitchMap$com$prome$video$app$ui$save$ShareFragment$ShareType[ShareFragment.ShareType.Facebook.ordinal()] = 3;
        $SwitchMap$com$prome$video$app$ui$save$ShareFragment$ShareType[ShareFragment.ShareType.GooglePlus.ordinal()] = 4;
        $SwitchMap$com$prome$video$app$ui$save$ShareFragment$ShareType[ShareFragment.ShareType.More.ordinal()] = 5;
    }
}
