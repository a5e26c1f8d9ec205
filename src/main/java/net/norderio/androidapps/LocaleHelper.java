/*
 * Chooses the app language and returns a Context set up for it. onAttach takes the saved language,
 * or the device language if none is saved, and keeps it only if R.array.locales lists it;
 * otherwise it falls back to "es". setLocale saves the choice and then builds the configured
 * context in one of two ways, depending on the API level.
 */
package net.norderio.androidapps;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {

  public static Context onAttach(Context context) {
    String lang = getSavedLanguage(context, Locale.getDefault().getLanguage());
    String[] locales = context.getResources().getStringArray(R.array.locales);
    // Exact string comparison, so a value like "es-ES" does not match an entry "es".
    for (String locale : locales) {
      if (locale.equals(lang)) {
        return setLocale(context, lang);
      }
    }
    // The fallback goes through setLocale, so "es" also replaces the saved choice.
    return setLocale(context, "es");
  }

  public static Locale getLocale(Context context) {
    // Unlike onAttach, this does not check the language against R.array.locales.
    return new Locale(getSavedLanguage(context, Locale.getDefault().getLanguage()));
  }

  public static Context setLocale(Context context, String language) {
    saveLanguage(context, language);

    // SDK above JELLY_BEAN means API 17 (JELLY_BEAN_MR1) or later, which matches the @TargetApi on
    // createConfigContext.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
      return createConfigContext(context, language);
    } else {
      return updateLegacyResources(context, language);
    }
  }

  private static String getSavedLanguage(Context context, String defaultLanguage) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString("Locale.Helper.Selected.Language", defaultLanguage);
  }

  private static void saveLanguage(Context context, String language) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("Locale.Helper.Selected.Language", language);
    editor.apply();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private static Context createConfigContext(Context context, String language) {
    Locale locale = new Locale(language);
    // Changes the process-wide default, so later calls to Locale.getDefault() return this
    // language.
    Locale.setDefault(locale);

    Resources res = context.getResources();
    Configuration config = res.getConfiguration();
    config.setLocale(locale);
    config.setLayoutDirection(locale);
    // createConfigurationContext returns a new Context; callers must use the returned one for the
    // locale to apply.
    context = context.createConfigurationContext(config);

    return context;
  }

  @SuppressWarnings("deprecation")
  private static Context updateLegacyResources(Context context, String language) {
    Locale locale = new Locale(language);
    Locale.setDefault(locale);

    Resources resources = context.getResources();
    Configuration configuration = resources.getConfiguration();
    configuration.locale = locale;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      configuration.setLayoutDirection(locale);
    }
    // On older APIs the resources are updated in place, so the same Context is returned.
    resources.updateConfiguration(configuration, resources.getDisplayMetrics());

    return context;
  }
}
