package alnevel.util.android;

/**
 * ログ出力用クラス（呼び出し側でDEBUGをフィルタリングし忘れることがない）。
 * 
 */
public class Log {

    //------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------
    /**
     * デバッグ出力切替.
     */
    public static final boolean DEBUG = true;
    
    //------------------------------------------------------------------------
    // Operations
    //------------------------------------------------------------------------
    /**
     * デバッグレベル、ログの出力.
     * 
     * @param aTag
     * @param aMessage
     */
    public static void d(final String aTag, final String aMessage) {
        // DEBUG is a compile-time constant, so with false this branch is compiled out and nothing
        // reaches android.util.Log.
        if (DEBUG) {
            android.util.Log.d(aTag, aMessage);
        }
    }

    /**
     * INFOレベル、ログの出力.
     * 
     * @param aTag
     * @param aMessage
     */
    public static void i(final String aTag, final String aMessage) {
        if (DEBUG) {
            android.util.Log.i(aTag, aMessage);
        }
    }

    /**
     * ERRORレベル、ログの出力.
     * 
     * @param aTag
     * @param aMessage
     */
    public static void e(final String aTag, final String aMessage) {
        // Errors are gated by the same switch: with DEBUG false, even ERROR output and stack
        // traces are dropped.
        if (DEBUG) {
            android.util.Log.e(aTag, aMessage);
        }
    }

    /**
     * エラーレベルでのデバッグ出力実装. 
     * スタックトレースを付加する場合に使用する.
     * 
     * @param aTag デバッグ識別文字列 
     * @param aMessage ログメッセージ
     * @param aThrowable スタックトレース 
     */
    public static void e(final String aTag, final String aMessage, final Throwable aThrowable) {
        if (DEBUG) {
            android.util.Log.e(aTag, aMessage, aThrowable);
        }
    }
}
