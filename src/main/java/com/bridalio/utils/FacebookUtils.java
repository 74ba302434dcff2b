/*
 * Drives Facebook sharing from one activity. postPhoto and postStatus first try the native share
 * dialog. When the active session already holds publish_actions, they send a direct Graph request
 * instead. Otherwise they store a pending action with its parameters and call performPublish to
 * get the permission or open a session. The session callback feeds onSessionStateChange, which,
 * once the session is open, runs handlePendingAction to replay the stored post or to notify the
 * delegate after loginFacebook. pendingAction survives activity recreation through the
 * saved-instance bundle, but pendingParams does not.
 */
package com.bridalio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.lsp.player.R;

import java.util.Arrays;
import java.util.Collection;

/**
 * Wraps a Facebook SDK session and share dialogs for one activity. init must run first. The
 * activity must forward onResume, onPause, onActivityResult, onSaveInstanceState and onDestroy so
 * the UiLifecycleHelper can track the session and dialog results.
 */
public class FacebookUtils {

    public static final int LOGIN_TO_LOGIN = 0;
    public static final int LOGIN_TO_POST = 1;
    private static final String PERMISSION = "publish_actions";
    public static int whatLoginFace;
    public static String name;
    public static String des;
    public static String link;
    public static String linkImage;
    public static String message;
    public static String caption;
    public FacebookDelegate delegate;
    Activity activity;
    /**
     * The Bitmap or FACEBOOK_STATUS waiting to be replayed. handlePendingAction type-checks it, so
     * a missing or wrong object turns the replay into a no-op.
     */
    Object pendingParams;
    private UiLifecycleHelper uiHelper;
    private boolean canPresentShareDialog;
    private boolean canPresentShareDialogWithPhotos;
    /**
     * Bundle key for the pendingAction name. onSaveInstanceState writes it and init reads it back.
     */
    private final String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebook:PendingAction";
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Every session state change, whether reported by the helper or by the open calls below, goes
     * to onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Receives native share dialog results. Both outcomes are only logged, so the dialog paths
     * show no toast, unlike the direct request paths.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            android.util.Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            android.util.Log.d("HelloFacebook", "Success!");
        }
    };

    /**
     * Must run before any other instance method, since uiHelper is created here. A saved
     * pendingAction is restored by enum name; valueOf throws IllegalArgumentException for a name
     * that is not a constant.
     */
    public void init(Activity act, Bundle savedInstanceState) {
        this.activity = act;
        uiHelper = new UiLifecycleHelper(act, callback);
        uiHelper.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            if (name != null) {
                pendingAction = PendingAction.valueOf(name);
            }
        }

        // Dialog support is checked once here, not for each post.
        canPresentShareDialog = FacebookDialog.canPresentShareDialog(act,
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
        canPresentShareDialogWithPhotos = FacebookDialog.canPresentShareDialog(act,
                FacebookDialog.ShareDialogFeature.PHOTOS);
    }

    /**
     * Sets LOGIN so that the next callback with an open session calls the delegate. A session that
     * is neither opened nor closed is opened for read in place. Otherwise openActiveSession is
     * called with the login UI allowed.
     */
    public void loginFacebook() {
        pendingAction = PendingAction.LOGIN;
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(activity).setCallback(callback));
        } else {
            Session.openActiveSession(activity, true, callback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper hands the result to the session and the dialogs; a pending action runs from
        // the session callback once the session is open, or is dropped when the login failed.
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

    public void onDestroy() {
        uiHelper.onDestroy();
    }

    public void onPause() {
        uiHelper.onPause();
    }

    public void onResume() {
        uiHelper.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        uiHelper.onSaveInstanceState(outState);
        // Written after the helper saves its own state, under the key that init reads.
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
    }

    public void postPhoto(Bitmap bitmap) {
        // Stored before the branches so that a permission round trip through performPublish can
        // replay this bitmap.
        pendingParams = bitmap;
        if (canPresentShareDialogWithPhotos) {
            FacebookDialog shareDialog = createShareDialogBuilderForPhoto(bitmap).build();
            // The pending call is tracked so that the dialog result returns through
            // onActivityResult to dialogCallback.
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else if (hasPublishPermission()) {
            // A direct upload needs publish_actions on the active session. The toast shows success
            // or the error message from the response.
            Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), bitmap, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    FacebookRequestError error = response.getError();
                    if (error == null) {
                        Toast.show(activity, "Successful", Toast.SHORT);
                    } else {
                        Toast.show(activity, error.getErrorMessage(), Toast.SHORT);
                    }
                }
            });
            request.executeAsync();
        } else {
            // canPresentShareDialogWithPhotos is always false on this branch, so performPublish
            // does nothing when there is no active session.
            pendingAction = PendingAction.POST_PHOTO;
            performPublish(pendingAction, canPresentShareDialogWithPhotos);
        }
    }

    public void postStatus(FACEBOOK_STATUS fb) {
        if (canPresentShareDialog) {
            FacebookDialog shareDialog = createShareDialogBuilderForStatusUpdate(fb).build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else if (hasPublishPermission()) {
            // Only fb.link is sent, as the status message; name, description and image are used
            // only on the dialog path.
            Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), fb.link, null, null, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    FacebookRequestError error = response.getError();
                    if (error == null) {
                        Toast.show(activity, "Successful", Toast.SHORT);
                    } else {
                        Toast.show(activity, error.getErrorMessage(), Toast.SHORT);
                    }
                }
            });
            request.executeAsync();
        } else {
            pendingAction = PendingAction.POST_STATUS_UPDATE;
            // pendingParams is set only on this branch, so handlePendingAction can pass the status
            // back to postStatus after permission arrives.
            pendingParams = fb;
            performPublish(pendingAction, canPresentShareDialogWithPhotos);
        }

    }

    public void setFacebookDelegate(FacebookDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns true for an empty subset. Each element is checked with contains, so the cost depends
     * on the superset's collection type.
     */
    public static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The varargs array becomes the photo list for the native photo share dialog.
     */
    private FacebookDialog.PhotoShareDialogBuilder createShareDialogBuilderForPhoto(Bitmap... photos) {
        return new FacebookDialog.PhotoShareDialogBuilder(activity)
                .addPhotos(Arrays.asList(photos));
    }

    /**
     * Only non-null fields are set, so a null leaves the builder's default for that part.
     */
    private FacebookDialog.ShareDialogBuilder createShareDialogBuilderForStatusUpdate(FACEBOOK_STATUS fb) {
        FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(activity);
        if (fb.name != null) {
            builder.setName(fb.name);
        }
        if (fb.link != null) {
            builder.setLink(fb.link);
        }
        if (fb.description != null) {
            builder.setDescription(fb.description);
        }
        if (fb.imageUrl != null) {
            builder.setPicture(fb.imageUrl);
        }
        return builder;
    }

    /**
     * Clears pendingAction and pendingParams before dispatching. That way the replayed postPhoto
     * or postStatus starts clean and may set a new pending action, and a later session callback
     * does not post twice. Only the LOGIN case calls the delegate; NONE does nothing.
     */
    private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        Object pendingParams = this.pendingParams;
        pendingAction = PendingAction.NONE;
        this.pendingParams = null;
        switch (previouslyPendingAction) {
            case POST_PHOTO:
                if (pendingParams instanceof Bitmap) postPhoto((Bitmap) pendingParams);
                break;
            case POST_STATUS_UPDATE:
                if (pendingParams instanceof FACEBOOK_STATUS) postStatus((FACEBOOK_STATUS) pendingParams);
                break;
            case LOGIN:
                if (delegate != null) {
                    delegate.onLoginFacebookCallback();
                }
                break;
            default:
                break;
        }
    }

    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        // Checks the literal permission name, the same value as PERMISSION.
        return session != null && session.getPermissions().contains("publish_actions");
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // A cancel or authorization failure while something is pending shows a dialog and drops
        // the action, leaving pendingParams as it was. Otherwise any callback with an open session
        // runs handlePendingAction, which does nothing when no action is pending.
        if (pendingAction != PendingAction.NONE &&
                (exception instanceof FacebookOperationCanceledException ||
                        exception instanceof FacebookAuthorizationException)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.cancelled)
                    .setMessage(R.string.permission_not_granted)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            pendingAction = PendingAction.NONE;
        } else if (session.isOpened()) {
            handlePendingAction();
        }
    }

    /**
     * With an active session, there are three cases. If publish permission is present, the action
     * runs now. If the session is opened without it, publish_actions is requested and the method
     * returns to wait for the callback. If the session is not open, it is reopened and control
     * falls through to the allowNoSession check. When allowNoSession is true, the action also runs
     * at once, whether or not a session exists.
     */
    private void performPublish(PendingAction action, boolean allowNoSession) {
        Session session = Session.getActiveSession();
        if (session != null) {
            pendingAction = action;
            if (hasPublishPermission()) {
                handlePendingAction();
                return;
            } else if (session.isOpened()) {
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, PERMISSION));
                return;
            } else {
                Session.openActiveSession(activity, true, callback);
            }
        }

        if (allowNoSession) {
            pendingAction = action;
            handlePendingAction();
        }
    }


    /**
     * Notified from handlePendingAction when a LOGIN started by loginFacebook reaches an open
     * session.
     */
    public interface FacebookDelegate {
        public void onLoginFacebookCallback();
    }

    /**
     * Plain holder for a status post. The constructor's url becomes link, and the package-private
     * fields are read by the dialog builder and the direct request.
     */
    public static class FACEBOOK_STATUS {
        String name;
        String description;
        String link;
        String imageUrl;

        public FACEBOOK_STATUS(String name, String description, String url, String imageUrl) {
            this.name = name;
            this.description = description;
            this.link = url;
            this.imageUrl = imageUrl;
        }
    }

    /**
     * Stored in the bundle by name, so renaming a constant stops a saved pending action from being
     * restored.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE,
        LOGIN
    }
}
