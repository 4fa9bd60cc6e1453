/*
 * Runnable posted after the screen turns off; it re-registers the sensor through the service's
 * listener, which skips this in hardware mode.
 */
package com.lorsaria.tau.pedometer.service;

/**
 * スクリーンオフ処理タスク
 */
class ScreenOffTask implements Runnable {

    final ServiceCommandReceiver receiver;

    /**
     * コンストラクタ
     * @param serviceCommandReceiver
     */
    ScreenOffTask(ServiceCommandReceiver serviceCommandReceiver) {
        receiver = serviceCommandReceiver;
    }

    @Override
    public void run() {
        //センサーを再登録する
        receiver.service.listener.reRegisterSensor();
    }
}
