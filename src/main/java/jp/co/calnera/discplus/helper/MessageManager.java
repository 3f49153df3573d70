/*
 * Supplies fixed confirmation and notice texts by message code, optionally substituting one
 * argument. Both getMessage overloads read the same static table and fall back to a default text
 * when the code is absent.
 */
package jp.co.calnera.discplus.helper;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

public class MessageManager {

    private static final String DEFAULT_ERR_MESSAGE = "メッセージが取得できませんでした.";

    /**
     * Entries "3" and "9" contain %s and need the two-argument overload; the other entries have no
     * placeholder.
     */
    private static Map<String, String> messageMap = new HashMap<String, String>() {
        {
            put("1", "ストリーミングにより、PV・視聴の再生を行います");
            put("2", "ログアウトすると映像コンテンツの再生ができなくなります。\nまた、コンテンツをダウンロード中の場合は、ダウンロードは一時停止されます。\nログアウトしてもよろしいですか?");
            put("3", "ダウンロードを実行します。よろしいですか？ \n残りダウンロード回数 %s回 \n\nダウンロードの状況は、『メニュー』>『ダウンロード』からご確認いただけます。");
            put("4", "未ダウンロードのコンテンツを全てダウンロードします。\nよろしいですか？\n \n ダウンロードの状況は、『メニュー』>『ダウンロード』からご確認いただけます。");
            put("5", "ダウンロード済みのコンテンツを削除します。\nよろしいですか？");
            put("6", "『Wi-Fi環境でのみダウンロード』の設定がONになっています。\nWi-Fiに接続して再度お試しいただくか、この設定をOFFにしてください。\n(『メニュー』>『設定』>『ダウンロード設定』から変更できます。)");
            put("7", "このコンテンツは、現在ダウンロード中です。\nダウンロードが完了するまでしばらくお待ちください。\n\nダウンロードの状況は、『メニュー』>『ダウンロード』からご確認いただけます。");
            put("8", "ダウンロード回数を超過しているため\n ダウンロードを実行できません。");
            put("9", "『%s』のダウンロードが完了しました。");
        }
    };

    /**
     * Returns the stored text unformatted, so any %s in it stays literal.
     */
    public static String getMessage(String msgCode) {

        String message = messageMap.get(msgCode);
        if (message == null) {
            message = DEFAULT_ERR_MESSAGE;
        }
        return message;
    }

    public static String getMessage(String msgCode, String args) {

        String message = messageMap.get(msgCode);

        if (message == null) {
            message = DEFAULT_ERR_MESSAGE;
        }
        // The fallback text has no %s, so args is dropped for an unknown code, and a null args
        // prints as null. Example: code "3" with "5" puts 5 where the %s stands.
        Formatter fm = new Formatter();

        return fm.format(message, args).toString();
    }

}
