package companion.misc;

/**
 * Row of `health_motion_event`, read and written through ActivityTable.
 */
@Deprecated
class ActivityRecord  {
    //sqlite主键
    int id;

    //时间戳
    int time;

    //步数
    int steps;

    int flag;

    //运动类型
    int motionType;

    //运动距离
    int distance;

    int healthTime;
}
