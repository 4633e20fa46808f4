/*
 * Plain holder for one row of the `calorie` table, filled by CalorieRecordMapper.
 */
package companion.misc;

@Deprecated
class CalorieRecord {
    int recordId;
    int calorie;
    int flag;
    int time;
    String account;
}
