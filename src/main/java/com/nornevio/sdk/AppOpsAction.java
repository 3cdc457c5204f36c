/*
 * Defines the set of actions an ad or notice can carry: opening a URL, opening an internal route,
 * joining a group, copying text, or showing a QR panel. The private constructor means only the
 * nested subclasses can extend it, and their package-private constructors leave creation to this
 * package. Callers therefore dispatch by checking which subclass they got. Only the group action
 * has behaviour of its own; the others just hold values.
 */
package com.nornevio.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;

import java.util.function.BooleanSupplier;

/**
 * The only behavior an ad or notice can request from the host app.
 */
public abstract class AppOpsAction {
    private AppOpsAction() {}

    public static final class OpenUrl extends AppOpsAction {
        private final String url;
        OpenUrl(String url) { this.url = url; }
        public String getUrl() { return url; }
    }

    public static final class OpenInternal extends AppOpsAction {
        private final String routeId;
        OpenInternal(String routeId) { this.routeId = routeId; }
        public String getRouteId() { return routeId; }
    }

    public static final class JoinQqGroup extends AppOpsAction {
        /**
         * OPEN_REQUESTED means the intent was started without an exception, not that the target
         * app showed the card.
         */
        public enum Result { OPEN_REQUESTED, COPIED, UNAVAILABLE }
        private final String groupNumber;
        JoinQqGroup(String groupNumber) { this.groupNumber = groupNumber; }
        public String getGroupNumber() { return groupNumber; }
        String cardUri() {
            return "mqqapi://card/show_pslcard?src_type=internal&version=1&uin="
                    + groupNumber + "&card_type=group&source=qrcode";
        }

        /** Opens the group card in QQ, or copies the group number if QQ can't be opened. */
        public Result openOrCopy(final Activity activity) {
            // The intent is pinned to one package, so if that app isn't installed, startActivity
            // throws ActivityNotFoundException and the copy fallback runs.
            return openOrCopy(() -> activity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(cardUri())).setPackage("com.tencent.mobileqq")),
                    () -> {
                        ClipboardManager clipboard =
                                (ClipboardManager) activity.getSystemService(
                                        android.content.Context.CLIPBOARD_SERVICE);
                        // With no clipboard service nothing is copied, which the caller reports as
                        // UNAVAILABLE.
                        if (clipboard == null) return false;
                        clipboard.setPrimaryClip(ClipData.newPlainText(
                                "QQ 群号", groupNumber));
                        return true;
                    });
        }

        /**
         * Takes open and copy as functions, so the fallback logic runs without an Activity. Only
         * ActivityNotFoundException and SecurityException from open trigger the copy; other
         * exceptions propagate.
         */
        Result openOrCopy(Runnable open, BooleanSupplier copy) {
            try {
                open.run();
                return Result.OPEN_REQUESTED;
            } catch (ActivityNotFoundException | SecurityException unavailable) {
                try {
                    return copy.getAsBoolean() ? Result.COPIED : Result.UNAVAILABLE;
                } catch (SecurityException denied) {
                    return Result.UNAVAILABLE;
                }
            }
        }
    }

    public static final class CopyText extends AppOpsAction {
        private final String text;
        CopyText(String text) { this.text = text; }
        public String getText() { return text; }
    }

    public static final class ShowQr extends AppOpsAction {
        private final String title;
        private final String description;
        private final String imageUrl;
        private final String copyText;
        private final String hint;

        ShowQr(String title, String description, String imageUrl, String copyText,
               String hint) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.copyText = copyText;
            this.hint = hint;
        }

        public String getTitle() { return title; }
        public String getDescription() { return description; }
        public String getImageUrl() { return imageUrl; }
        public String getCopyText() { return copyText; }
        public String getHint() { return hint; }
    }
}
