package companion.misc;

/**
 * Row of the `steps` table, read and written through StepTable.
 */
@Deprecated
class StepRecord2 {
    //sqlite主键
    int id;

    //时间戳
    int time;

    //步数
    int steps;

    int flag;

    int recordTime;

    //运动距离
    int distance;

    String account;

    //计步时长
    int duration;
}
