package jp.norletor.pigsty.HabitBrowser.Component.View;

import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;

/**
 * 配置可能なViewのインターフェース
 */
public interface IHabitView {
	/**
	 * 本クラスのインスタンスが生成された場合のInitializeを行います。<br>
	 * 本メソッドにViewの設定を行った場合、一度のみ呼ばれます。そのため、ユーザがViewの設定を何度も変更した場合でも再度実行は行われません。
	 * @see jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView#applySettings(ScreenState, ThemeInfo, boolean)
	 */
	void init();
	/**
	 * 解体が通知されます。
	 */
	void destroy();

	/**
	 * 画面状態やテーマ、設定状態の適用を行います。<br>
	 * 本メソッドは、本クラスのインスタンスが生成された直後と、ユーザがViewの設定を変更した時と、
	 * テーマが変更された時に呼ばれます。<br>
	 * 例えば、アクションツールバーやクイックメニューの表示領域の設定値はViewの設定値のため、
	 * ユーザは設定を変えない限り本メソッドを再度実行されません。<br>
	 * しかし、データ領域の縦幅やQRコードの在無し、各種Viewの在無しは画面状態のため、
	 * 設定を変えなくても画面サイズが変更した場合に本メソッドは実行されます。<br>
	 * 本メソッドにViewの設定表示を行う場合、{@link IHabitView#notifyChangedBrowserState()}と重複して処理を行う可能性があるため注意してください。
	 * @param state 画面状態
	 * @param themeInfo テーマ状態
	 * @param isViewConfig Viewの設定状態が変更されている場合はtrue、画面状態のみのの場合はfalse
	 */
	void applySettings(ScreenState state, ThemeInfo themeInfo, boolean isViewConfig);
	/**
	 * ブラウザの状態が変更された場合に通知されます。<br>
	 * 進む状態の在無しなど、ブラウザに依存した情報を画面に反映する場合に用います。
	 */
	void notifyChangedBrowserState();
	/**
	 * 画面状態が変更された場合に通知されます。<br>
	 * タブリスト数、ブックマークの有り無しなど、その都度画面に通知させたい場合に用います。
	 */
	void notifyChangedScreenState(ScreenState state);

	/**
	 * 画面に配置された場合に通知されます。
	 */
	void notifyDeployed();
	/**
	 * 画面から撤去された場合に通知されます。
	 */
	void notifyUndeployed();
	/**
	 * 画面から撤去されているかどうかを判定します。<br>
	 * 注意：本メソッドはメインスレッドで利用してください。
	 * @return 画面に撤去されている場合はtrue、配置されている場合はfalse
	 */
	boolean isDeployed();
}
