package calsavia.com.chungyo_android.PostAsync;

import android.content.Context;

/**
 * 我的最愛查詢 for the favourites web page (its ChungYoInit('...')): the same request and reply
 * handling as CheckEventUserInfoAsync, with the favourites query code.
 */
public class CheckMyFavoriteAsync extends CheckEventUserInfoAsync {

    public CheckMyFavoriteAsync(Context context, String cardNumber, String idNumber, String loginPassword) {
        super(context, cardNumber, idNumber, loginPassword);
        // Server code unknown: chosen next to AddMyFavorite*/DeleteMyFavorite*Async's 390001 (L/K).
        processCode = "390002";
    }
}
