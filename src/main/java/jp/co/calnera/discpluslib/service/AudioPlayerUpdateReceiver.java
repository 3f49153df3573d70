/*
 * Relays each received broadcast's music track to one Handler kept in a static field, so the last
 * registration sets the handler for every receiver instance.
 */
package jp.co.calnera.discpluslib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jp.co.calnera.discpluslib.entity.MusicTrackEntity;

/**
 * 音声再生自定义广播接收
 */
@Deprecated
public class AudioPlayerUpdateReceiver extends BroadcastReceiver {
    public static Handler handler;

    @Override
    public void onReceive(Context context, Intent intent) {
        // 从广播中获取数据
        MusicTrackEntity mMusicTrackEntity = (MusicTrackEntity) intent.getSerializableExtra("BROADCAST_MUSIC_PLAYER");
        // 将数据发送给handle处理
        if (handler != null) {
            Message msg = new Message();
            Bundle data = new Bundle();
            // The track is read under one extra key and forwarded under another, so handler code
            // must read MUSIC_PLAYER_BROADCAST; with no handler registered, the broadcast is
            // dropped.
            data.putSerializable("MUSIC_PLAYER_BROADCAST", mMusicTrackEntity);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * 注册回掉Handle.
     */
    public void registerHandler(Handler locationUpdateHandler) {
        AudioPlayerUpdateReceiver.handler = locationUpdateHandler;
    }


}
