/*
 * Row holder for the heart_rate table, mapped by HeartRateRecordTable.
 */
package companion.misc;

@Deprecated
class HeartRateRecord2 {
    int recordId;

    int heartRate;

    int flag;

    int time;

    String account;
}
