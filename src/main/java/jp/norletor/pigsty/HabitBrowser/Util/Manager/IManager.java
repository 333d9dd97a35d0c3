package jp.norletor.pigsty.HabitBrowser.Util.Manager;

/**
 * 各Managerクラスの実装interface.
 *
 */
public interface IManager {

    /**
     * Instanceの破棄処理.
     */
    public void destroy();
}
