/*
 * Holds a user's body data as display strings and merges a UserProfile into them, returning
 * whether any string changed. updateFrom overwrites a field only when the profile value is set
 * (positive, or sex not -1), so unset profile values keep the existing text. The birthday is
 * rebuilt from the stored text with only its year replaced. The shared formatter both writes and
 * parses the dot-separated year.month.day form kept in birthdayText.
 */
package companion.misc;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class BodyInfo {
  public String birthdayText;
  public String heightText;
  public String weightText;
  public String sexText;

  /**
   * Shared by every instance; updateFrom formats and parseBirthday parses through it, so both
   * sides always agree on the year.month.day pattern.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

  public boolean updateFrom(UserProfile profile) {
    boolean changed = false;
    // profile.birthday is treated as a year, and only the year of the stored date is changed.
    if (profile.birthday > 0) {
      Calendar birthday = parseBirthday(birthdayText);
      try {
        int _year = profile.birthday;
        // parseBirthday returns a cleared Calendar when the text was empty or did not parse, so
        // day and month default to the 1st of January.
        if (!birthday.isSet(Calendar.DATE)) {
          birthday.set(Calendar.DATE, 1);
        }
        if (!birthday.isSet(Calendar.MONTH)) {
          birthday.set(Calendar.MONTH, Calendar.JANUARY);
        }
        int _day = birthday.get(Calendar.DATE);
        // The day goes to 1 before the year changes, so a 29 February cannot roll into March when
        // the year switches. It is then clamped to the new month's length: day 29 in February of a
        // non-leap year becomes 28.
        birthday.set(Calendar.DATE, 1);
        birthday.set(Calendar.YEAR, _year);
        birthday.set(Calendar.DATE, Math.min(_day, birthday.getActualMaximum(Calendar.DATE)));

        String _birthdayText = dateFormat.format(birthday.getTime());
        if (!TextUtils.equals(_birthdayText, birthdayText)) {
          birthdayText = _birthdayText;
          changed = true;
        }
      } catch (NumberFormatException ignore) {
      }
    }
    if (profile.height > 0) {
      String _heightText = String.valueOf(profile.height);
      if (!TextUtils.equals(_heightText, heightText)) {
        heightText = _heightText;
        changed = true;
      }
    }
    if (profile.weight > 0) {
      String _weightText = String.valueOf(profile.weight);
      if (!TextUtils.equals(_weightText, weightText)) {
        weightText = _weightText;
        changed = true;
      }
    }
    // Any value other than 0, 1 or -1 maps to an empty string, which still counts as a change when
    // sexText held text.
    if (profile.sex != -1) {
      String _sexText = "";
      switch (profile.sex) {
      case 0:
        _sexText = "FEMALE";
        break;
      case 1:
        _sexText = "MALE";
        break;
      }
      if (!TextUtils.equals(_sexText, sexText)) {
        sexText = _sexText;
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Returns a cleared Calendar that is filled only when the text parses, so an empty or bad string
   * leaves its fields unset for updateFrom to default.
   */
  private Calendar parseBirthday(String birthdayText) {
    Calendar birthday = Calendar.getInstance();
    birthday.clear();
    if (!TextUtils.isEmpty(birthdayText)) {
      try {
        birthday.setTime(dateFormat.parse(birthdayText));
      } catch (ParseException e) {
        // IGNORE
      }
    }

    return birthday;
  }

}
