package companion.misc;

import android.text.TextUtils;

import java.util.Calendar;

/**
 * The user's values the sport detail screen rests on: the maximum heart rate, 220 minus the age,
 * is the base of the heart-rate zones.
 */
public class SportSummary {
  /**
   * The age taken when the account holds no birthday year.
   */
  static final int DEFAULT_AGE = 30;

  public final int maxHeartRate;

  private SportSummary(int age) {
    this.maxHeartRate = 220 - age;
  }

  /**
   * The three texts (the detail screen passes empty ones) are not read.
   */
  public static SportSummary create(String first, String second, String third, int age) {
    return new SportSummary(age);
  }

  /**
   * The age in years from the body values' birthday ("yyyy.MM.dd", the year is enough).
   */
  public static int ageOf(BodyInfo body) {
    String birthday = body == null ? null : body.birthdayText;
    if (!TextUtils.isEmpty(birthday) && birthday.length() >= 4) {
      try {
        int year = Integer.parseInt(birthday.substring(0, 4));
        int age = Calendar.getInstance().get(Calendar.YEAR) - year;
        if (age > 0 && age < 120) {
          return age;
        }
      } catch (NumberFormatException e) {
        // no year
      }
    }
    return DEFAULT_AGE;
  }
}
