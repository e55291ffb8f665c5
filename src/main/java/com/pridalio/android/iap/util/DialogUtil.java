package com.pridalio.android.iap.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Dialog 모듈
 */
public class DialogUtil {

    /**
     * 다이얼로그를 띄운다.
     *
     * @param context AlertDialog를 띄울 Context
     * @param title 다이얼로그 제목
     * @param message 다이얼로그 메시지
     */
    public static void showDialog(@NonNull final Context context, @NonNull final String title, @NonNull final String message) {
        showDialog(context, title, message, true);
    }

    /**
     * 다이얼로그를 띄운다.
     *
     * @param context AlertDialog를 띄울 Context
     * @param title 다이얼로그 제목
     * @param message 다이얼로그 메시지
     * @param isCancellable 다이얼로그가 취소될 수 있는지 여부
     */
    public static void showDialog(@NonNull final Context context, @NonNull final String title, @NonNull final String message,
                                  final boolean isCancellable) {
        showDialog(context, title, message, null, isCancellable);
    }

    /**
     * 다이얼로그를 띄운다.
     *
     * @param context AlertDialog를 띄울 Context
     * @param title 다이얼로그 제목
     * @param message 다이얼로그 메시지
     * @param positiveBtnListener positive 버튼 동작 리스너
     * @param isCancellable 다이얼로그가 취소될 수 있는지 여부
     */
    public static void showDialog(@NonNull final Context context, @NonNull final String title, @NonNull final String message,
                                  @Nullable final DialogInterface.OnClickListener positiveBtnListener, final boolean isCancellable) {
        // The positive button label defaults to "OK".
        showDialog(context, title, message, "OK", positiveBtnListener, isCancellable);
    }

    /**
     * 다이얼로그를 띄운다.
     *
     * @param context AlertDialog를 띄울 Context
     * @param title 다이얼로그 제목
     * @param message 다이얼로그 메시지
     * @param positiveBtnString positive 버튼 문자열
     * @param positiveBtnListener positive 버튼 동작 리스너
     * @param isCancellable 다이얼로그가 취소될 수 있는지 여부
     */
    public static void showDialog(@NonNull final Context context, @NonNull final String title, @NonNull final String message,
                                  @Nullable final String positiveBtnString, @Nullable final DialogInterface.OnClickListener positiveBtnListener,
                                  final boolean isCancellable) {
        // A null button text or listener leaves that button out of the dialog.
        showDialog(context, title, message, positiveBtnString, positiveBtnListener,
                null, null, isCancellable);
    }

    /**
     * 다이얼로그를 띄운다.
     *
     * @param context AlertDialog를 띄울 Context
     * @param title 다이얼로그 제목
     * @param message 다이얼로그 메시지
     * @param positiveBtnString positive 버튼 문자열
     * @param positiveBtnListener positive 버튼 동작 리스너
     * @param negativeBtnString negative 버튼 문자열
     * @param negativeBtnListener negative 버튼 동작 리스너
     * @param isCancellable 다이얼로그가 취소될 수 있는지 여부
     */
    public static void showDialog(@NonNull final Context context, @NonNull final String title, @NonNull final String message,
                                  @Nullable final String positiveBtnString, @Nullable final DialogInterface.OnClickListener positiveBtnListener,
                                  @Nullable final String negativeBtnString, @Nullable final DialogInterface.OnClickListener negativeBtnListener,
                                  final boolean isCancellable) {
        showDialog(context, title, message, positiveBtnString, positiveBtnListener,
                negativeBtnString, negativeBtnListener, null,
                isCancellable);
    }

    /**
     * 다이얼로그를 띄운다. 메인 스레드가 아니면 메인 스레드로 넘겨서 띄운다.
     *
     * @param context AlertDialog를 띄울 Context
     * @param title 다이얼로그 제목
     * @param message 다이얼로그 메시지
     * @param positiveBtnString positive 버튼 문자열
     * @param positiveBtnListener positive 버튼 동작 리스너
     * @param negativeBtnString negative 버튼 문자열
     * @param negativeBtnListener negative 버튼 동작 리스너
     * @param cancelBtnListener 다이얼로그가 취소되는 동작 리스너
     * @param isCancellable 다이얼로그가 취소될 수 있는지 여부
     */
    public static void showDialog(@NonNull final Context context, @NonNull final String title, @NonNull final String message,
                                  @Nullable final String positiveBtnString, @Nullable final DialogInterface.OnClickListener positiveBtnListener,
                                  @Nullable final String negativeBtnString, @Nullable final DialogInterface.OnClickListener negativeBtnListener,
                                  @Nullable final DialogInterface.OnCancelListener cancelBtnListener, final boolean isCancellable) {
        // The dialog is built inside the runnable so that creating and showing it both happen on
        // the main thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The context must be able to host a window, such as an Activity; an application
                // context fails when show is called.
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveBtnString, positiveBtnListener)
                        .setNegativeButton(negativeBtnString, negativeBtnListener)
                        .setOnCancelListener(cancelBtnListener)
                        .setCancelable(isCancellable)
                        .create()
                        .show();
            }
        };

        // A call from a background thread is posted and returns at once, before the dialog
        // appears; a call from the main thread shows it synchronously.
        if (Looper.myLooper() != context.getMainLooper()) {
            new Handler(context.getMainLooper()).post(r);
        } else {
            r.run();
        }
    }
}
