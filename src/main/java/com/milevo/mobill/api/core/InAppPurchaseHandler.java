package com.milevo.mobill.api.core;

import android.content.Intent;

import com.milevo.mobill.api.model.Payload;
import com.milevo.mobill.api.model.Payment;

/**
 * 인앱결제 마켓 처리 interface <br> 사용법 : InAppPurchaseHandler 함수이용 -> InAppPurchaseStatusCallback
 * 함수 콜백으로 전달
 */
public interface InAppPurchaseHandler {

    /**
     * 인앱결제 헬퍼를 초기화
     */
    void initializeInappHelper();

    /**
     * 재화 구매 요청. 결제 결과는 <br>
     * {@link InAppPurchaseHandler#onActivityResult(int, int, Intent)} 로 전달됨
     *
     * @param payload The
     *                {@link com.milevo.mobill.api.model.Payload} instance for
     *                결제 진행
     */
    void launchPurchaseFlow(Payload payload);

    /**
     * 결제 진행 중 전달되는 액티비티 결과를 처리하는 메소드
     */
    void onActivityResult(int requestCode, int resultCode, Intent receivedData);

    /**
     * 구매 내역 조회
     */
    void queryInventory();

    /**
     * 클라이언트 로그 기록
     *
     * @param errorCode      로그 레벨 코드
     * @param payment        payment객체
     * @param errorMessage   로그메세지
     */
    void sendLog(int errorCode, Payment payment,
                 String errorMessage);

    /**
     * 클라이언트 로그 기록
     *
     * @param errorCode      로그 레벨 코드
     * @param payment        payment객체
     * @param e              발생한 예외
     * @param errorMessage   로그메세지
     */
    void sendLog(int errorCode, Payment payment, Throwable e,
                 String errorMessage);

    /**
     * 구매한 재화를 소비처리 하는 요청을 수행하는 메소드.
     */
    void consumePurchase(Payload payload, Object... params);

    /**
     * Called when the hosting activity resumes; the wrapper forwards it to the market handler.
     */
    void onResume();

    /**
     * 결제 팝업 등 다른 액티비티가 올라갔다가 돌아온 상태를 처리하는 함수
     */
    void onRestart();

    /**
     * Activity가 destroy 되는 시점에 불러지는 메소드.
     */
    void onDestroy();

    /**
     * 서명 검증
     */
    void verifySignature(Payload payload, Object... params);

    /**
     * 영수증 검증
     */
    void verifyReceipt(Payload payload, Object... params);
}
