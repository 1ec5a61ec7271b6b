package jp.solveren.android.sdk;

/**
 * ニコニコのサポート検証ポリシー。
 * 
 */
public class NicoNicoSupportValidationPolicy {
	/**
	 * Both values are read once, when the class initializes, from the core library's
	 * ValidationPolicy.
	 */
	private static String strictValue = jp.co.dwango.android.core.validation.ValidationPolicy.Strict.getValue();
	private static String permissiveValue = jp.co.dwango.android.core.validation.ValidationPolicy.Permissive.getValue();

	/**
	 * ポリシー: Strict
	 */
	final static public String STRICT = strictValue;

	/**
	 * ポリシー: Permissive
	 */
	final static public String PERMISSIVE = permissiveValue;
}
