/*
 * Keeps one shared holder of an Android context and a PopEncryptorV2, created on the first
 * getPopApplication call and reused by every later call. The encryptor comes from
 * PopEncryptorV2_.getInstance_, either in init or on the first getPopEncryptor call. It is
 * initialised with a password only while its init flag is false, so setPopEncryptorInit(false) and
 * clearEncryptor make the next getPopEncryptor call initialise it again.
 */
package com.quatalor;

import android.content.Context;

import com.quatalor.core.ErrorReportHandler;

import net.nordedex.PopEncryptorV2;
import net.nordedex.PopEncryptorV2_;

public class FillrApplication {

    private static final String TAG = FillrApplication.class.getName() ;
    private Context context;
    private PopEncryptorV2 popEncryptor;

    /**
     * Singleton Instance
     */
    private static FillrApplication mInstance;

    private FillrApplication(Context context) {
        this.context = context;
    }

    public static FillrApplication getPopApplication(Context context) {
        // Only the first context is stored; contexts passed on later calls are ignored.
        if (mInstance == null) {
            mInstance = new FillrApplication(context);
        }
        return mInstance;
    }

    public void init()
    {
        popEncryptor = PopEncryptorV2_.getInstance_(context);
        ErrorReportHandler.initProvider(context);
    }

    public PopEncryptorV2 getPopEncryptor(char[] password)
    {   if (popEncryptor  == null)
        {
            popEncryptor = PopEncryptorV2_.getInstance_(context);
        }

        if (!popEncryptor.isInit()) {
            popEncryptor.init(password);
        }
        return popEncryptor;
    }

    public void setPopEncryptorInit(boolean init) {
        if (popEncryptor != null) {
            popEncryptor.setInit(init);

        }
    }


    public void clearEncryptor()
    {
        if (popEncryptor != null)
        {
            popEncryptor.setInit(false);
        }
    }



}
