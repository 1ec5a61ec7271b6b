package jp.solveren.android.sdk;

import jp.co.dwango.android.core.validation.ValidationPolicy;

/**
 * ニコニコのサポート検証ポリシー。
 * 
 */
public class NicoNicoSupportValidationPolicy {
	/**
	 * ポリシー: Strict
	 */
	final static public String STRICT = ValidationPolicy.Strict.getValue();

	/**
	 * ポリシー: Permissive
	 */
	final static public String PERMISSIVE = ValidationPolicy.Permissive.getValue();
}
