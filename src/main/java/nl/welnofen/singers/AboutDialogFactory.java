package nl.welnofen.singers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Creates the About dialog.
 */
final class AboutDialogFactory {
    static AlertDialog createAboutDialog(Context context) {

        final String dlgTitle =
                context.getString(R.string.about_dialog_title,
                        context.getString(R.string.app_name));

        // The themed wrapper is used both to inflate the view and to build the dialog, so both get
        // the AboutDialog style; the strings are still read through the original context.
        Context ctx = new ContextThemeWrapper(context, R.style.AboutDialog);
        View aboutView = View.inflate(ctx, R.layout.about_dialog, null);

        TextView versionText = (TextView)aboutView.findViewById(R.id.app_version);
        if (versionText != null) {
            // Html.fromHtml renders any markup in the formatted string, so the version can be
            // styled by the resource text.
            versionText.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version,
                    getAppVersion(context))));
        }

        TextView developerText = (TextView)aboutView.findViewById(R.id.app_developer);
        if (developerText != null) {
            developerText.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
            developerText.setVisibility(View.VISIBLE);
        }

        TextView buildVersionText = (TextView)aboutView.findViewById(R.id.build_version);
        if (buildVersionText != null) {
            buildVersionText.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }

        TextView copyrightText = (TextView)aboutView.findViewById(R.id.copyright);
        if (copyrightText != null) {
            copyrightText.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }

        View separatorView = aboutView.findViewById(R.id.about_separator);
        if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
        }

        View andromoView = aboutView.findViewById(R.id.about_andromo);
        if (andromoView != null) {
            andromoView.setVisibility(View.GONE);
        }

        View andromoLogoView = aboutView.findViewById(R.id.andromo_logo);
        if (andromoLogoView != null) {
            andromoLogoView.setVisibility(View.GONE);
        }

        View andromoBannerView = aboutView.findViewById(R.id.andromo_banner);
        if (andromoBannerView != null) {
            andromoBannerView.setVisibility(View.GONE);
        }

        TextView customTextView = (TextView)aboutView.findViewById(R.id.custom_text);
        if (customTextView != null) {
            customTextView.setVisibility(View.GONE);
        }

        // The analytics notice below is hidden whatever check() does, because its result is not
        // used here.
        AnalyticsSettings.check();
        View analyticsNotice = aboutView.findViewById(R.id.analytics_notice);

        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(ctx)
                .setTitle(dlgTitle)
                .setView(aboutView).setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Looks up this app's own PackageInfo by package name and returns its versionName.
     */
    private static String getAppVersion(Context ctx) {

        // If the package lookup throws NameNotFoundException, this empty string is returned, and
        // the version line then shows no version.
        String version = "";
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
        }

        return version;
    }
}
