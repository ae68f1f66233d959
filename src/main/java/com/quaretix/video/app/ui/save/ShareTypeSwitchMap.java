package com.quaretix.video.app.ui.save;

// Case indices for switches over ShareFragment.SharePlatform.
public final class ShareTypeSwitchMap {
    /**
     * Maps each SharePlatform ordinal to a stable case number from 1 to 5. Entries not listed stay 0,
     * which matches no case.
     */
    public static final int[] $SwitchMap$com$prome$video$app$ui$save$ShareFragment$ShareType = new int[ShareFragment.SharePlatform.values().length];

    static {
        $SwitchMap$com$prome$video$app$ui$save$ShareFragment$ShareType[ShareFragment.SharePlatform.Instagram.ordinal()] = 1;
        $SwitchMap$com$prome$video$app$ui$save$ShareFragment$ShareType[ShareFragment.SharePlatform.WhatsApp.ordinal()] = 2;
        $SwitchMap$com$prome$video$app$ui$save$ShareFragment$ShareType[ShareFragment.SharePlatform.Facebook.ordinal()] = 3;
        $SwitchMap$com$prome$video$app$ui$save$ShareFragment$ShareType[ShareFragment.SharePlatform.GooglePlus.ordinal()] = 4;
        $SwitchMap$com$prome$video$app$ui$save$ShareFragment$ShareType[ShareFragment.SharePlatform.More.ordinal()] = 5;
    }
}
