package com.bridato.syncdrive.android.model.application;

import android.content.Context;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;

import dagger.Module;
import dagger.Provides;

/**
 * The app's Dagger module: each concrete class whose @Inject fields are filled is listed in
 * injects.
 */
@Module(library = true, injects = {
        com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment.class,
        com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity.class,
})
public class MctModule {
    private final Context context;

    public MctModule(Context context) {
        this.context = context.getApplicationContext();
    }

    @Provides
    Context provideContext() {
        return context;
    }

    @Provides
    MobileContentTransfer provideMobileContentTransfer() {
        return Mct.getInstance().getMobileContentTransfer(context);
    }

    @Provides
    TransferServiceRemoteInterface provideTransferServiceRemoteInterface() {
        return Mct.getInstance().getTransferService(context);
    }
}
