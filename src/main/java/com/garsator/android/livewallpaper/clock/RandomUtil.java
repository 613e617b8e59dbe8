package com.garsator.android.livewallpaper.clock;

/**
 * 乱数に関するユーティリティ
 * 
 */
public class RandomUtil {

	/**
	 * 指定した下限値〜上限値の範囲でランダムな整数値を返す
	 * 
	 * @param min
	 *            下限値
	 * @param max
	 *            上限値
	 * @return 整数値
	 */
	public static int randomInt(int min, int max) {
		// Both bounds are inclusive. For example, randomInt(1, 6) returns 1 through 6.
		return ((int) Math.floor((Math.random() * (max - min + 1))) + min);
	}

}
