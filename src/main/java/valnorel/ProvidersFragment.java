/*
 * Builds a list screen of providers parsed from an XML resource, showing each provider's name
 * through a simple adapter. A tap stores the provider's name, sign-up URL and QR id in the app
 * preferences, then tells the host when it implements ProvidersListener. The provider list and the
 * name list are built in the same order, so a tapped position indexes the matching provider.
 */
package valnorel;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.voipproviders.ProviderXml;
import com.zoiperpremium.android.app.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider list of the account-creation flow, read from res/xml/providers.xml. The chosen
 * provider is kept in the login preferences for the provider's login form.
 */
public class ProvidersFragment extends Fragment {

    /**
     * Null when the host context does not implement ProvidersListener; a tap then only saves the
     * choice.
     */
    private ProvidersListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProvidersListener) {
            listener = (ProvidersListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = (ListView) inflater.inflate(R.layout.providers_fragment, container, false);
        // The resource is parsed again each time the view is created.
        List<ProviderXml> providers = loadProviders(inflater.getContext());
        List<String> names = new ArrayList<>();
        for (ProviderXml provider : providers) {
            names.add(provider.getProviderName());
        }
        view.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        view.setOnItemClickListener((parent, item, position, id) -> {
            ProviderXml provider = providers.get(position);
            // The choice is written before the listener hears of it; apply writes to disk in the
            // background.
            ValnorelApp.getInstance().getPrefs().edit()
                    .putString("key_provider_name", provider.getProviderName())
                    .putString("key_provider_url_sign_up", provider.getSignUpUrl())
                    .putString("key_provider_qr_id", provider.getQrId())
                    .apply();
            if (listener != null) {
                listener.onProviderSelected(provider);
            }
        });
        return view;
    }

    private static List<ProviderXml> loadProviders(Context context) {
        List<ProviderXml> providers = new ArrayList<>();
        // try-with-resources closes the parser on every path, including a parsing exception.
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.providers)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only start tags named provider count; a missing attribute reads as null.
                if (event == XmlPullParser.START_TAG && "provider".equals(parser.getName())) {
                    providers.add(new ProviderXml(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "sign_up"), parser.getAttributeValue(null, "qr_id")));
                }
            }
        } catch (Exception e) {
            // Any parsing failure is logged, and the providers read so far are returned, so a
            // broken file gives a short or empty list instead of a crash.
            Logger.log("ProvidersFragment", "Provider list not read: " + e.getMessage());
        }
        return providers;
    }

    public interface ProvidersListener {
        void onProviderSelected(ProviderXml provider);
    }
}
