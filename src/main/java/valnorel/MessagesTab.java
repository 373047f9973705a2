/*
 * Messages tab that shows the conversation list and turns its action button into a new-message
 * button. A click opens the message composer only when PhoneUtils reports the phone ready to dial
 * and the default account is not IAX. An IAX account gets the SIP-account warning toast instead.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.zoiperpremium.android.app.R;

public class MessagesTab extends BaseTab {

    private Context context;

    public MessagesTab(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Fragment getFragment() {
        return new ConversationListFragment();
    }

    @Override
    public void styleFab(final Context context, final ImageButton fabButton) {
        fabButton.setImageDrawable(getMessageIcon(context));
    }

    @Override
    public boolean onFabClick() {
        openComposer();
        return true;
    }

    private void openComposer() {
        if (!PhoneUtils.isReadyToDial(true)) {
            return;
        }
        // The cast requires the tab to have been built with an Activity context; any other context
        // throws ClassCastException here.
        final Activity activity = (Activity) this.context;
        if(AccountManager.getInstance().getDefaultAccount().getProtocol().equals(ProtocolType.PROTO_IAX)){
            ToastHelper.show(activity,R.string.chat_sip_account_warning);
            return;
        }
        activity.startActivity(ComposeMessageActivity.createIntent(activity, 0L));
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_tab_conversation;
    }

    @Override
    protected int getFabDescriptionRes() {
        return R.string.content_description_fab_new_message;
    }

    @Override
    protected int getTitleRes() {
        return R.string.content_description_tab_messages;
    }
}
