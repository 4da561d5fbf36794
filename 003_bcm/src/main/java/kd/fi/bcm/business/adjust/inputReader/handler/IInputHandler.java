package kd.fi.bcm.business.adjust.inputReader.handler;

/**
 * @apiNote
 * @desc  入参解析处理器，基于函数入参构建输入变量
*/
public interface IInputHandler<T> {

    /**
    * @apiNote  初始化入参信息，可在此预先查询一批数据，保存为过程变量
    */
    default void initInputHandler(){
        // NO OP
    }

    /**
     * @apiNote  默认返回 false
     */
    default boolean needInsulateVer() {
        // Implementations that do not override this report false, so callers get the non-insulated
        // behaviour unless a handler opts in.
        return false;
    }


    /**
     * @apiNote 解析输入参数
     * @param args 函数入参
    */
    T resolveInputValue(Object args);


}
