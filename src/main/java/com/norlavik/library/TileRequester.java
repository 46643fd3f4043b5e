/*
 * Sends tile requests and cancellations for a TileKey to the service over Android Messengers, and
 * turns each reply into a decoded Bitmap for a TileRequestCallback. setMessengers fills two static
 * messengers that every requester shares, and it must run before any request because send reads
 * them. Each request carries this requester's own replyMessenger. Its handler runs on the main
 * looper, so callbacks arrive on the UI thread.
 */
package com.norlavik.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norlavik.library.model.TileKey;
import com.norlavik.service.ClientMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the service for map tiles. The service answers with the path of the tile's image, which is
 * decoded here and handed to the callback on the main thread.
 *
 * @see Indoors#getTileRequester(TileRequestCallback)
 */
public class TileRequester {
    private static final Logger logger = LoggerFactory.getLogger(TileRequester.class);
    private static Messenger serviceMessenger;
    private static Messenger clientMessenger;
    private final TileRequestCallback callback;
    /**
     * Replies go to this requester only, never to the main listener.
     */
    private final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final Bundle data = msg.getData();
            // Without the library's class loader the Bundle could not unmarshal the TileKey
            // parcelable.
            data.setClassLoader(TileKey.class.getClassLoader());
            // Message codes are enum ordinals, matching code.ordinal() in send, so both sides must
            // share the same ClientMessage order.
            switch (ClientMessage.values()[msg.what]) {
                case CLIENT_GET_TILEBITMAP:
                    final TileKey tile = data.getParcelable("tile");
                    final String location = data.getString("bitmapLocation");
                    final Bitmap bitmap = BitmapFactory.decodeFile(location);
                    // decodeFile returns null when the file is missing or is not an image, and
                    // that case becomes an error instead of a tile.
                    if (bitmap != null)
                        callback.tileFinished(tile, bitmap);
                    else
                        callback.onError(new IndoorsException("could not decode tile " + location));
                    break;
                case CLIENT_ERROR:
                    callback.onError((IndoorsException) data.getSerializable("error"));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    });

    public interface TileRequestCallback {
        void tileFinished(TileKey tileKey, Bitmap bitmap);

        void onError(IndoorsException error);
    }

    static void setMessengers(Messenger service, Messenger client) {
        serviceMessenger = service;
        clientMessenger = client;
    }

    TileRequester(TileRequestCallback callback) {
        this.callback = callback;
    }

    public void requestTile(TileKey tile) {
        send(ClientMessage.SERVICE_GET_TILEBITMAP, tile);
    }

    public void cancelTile(TileKey tile) {
        send(ClientMessage.SERVICE_CANCEL_TILEBITMAP, tile);
    }

    private void send(ClientMessage code, TileKey tile) {
        final Bundle data = new Bundle();
        data.putParcelable("tile", tile);
        // The main listener's messenger travels with the request, alongside the per-requester
        // replyTo.
        data.putParcelable("mainListener", clientMessenger);
        final Message m = Message.obtain(null, code.ordinal());
        m.setData(data);
        m.replyTo = replyMessenger;
        try {
            serviceMessenger.send(m);
        } catch (RemoteException e) {
            logger.error("Could not send Command " + m.what + ". Indoors connection broken.");
        }
    }
}
