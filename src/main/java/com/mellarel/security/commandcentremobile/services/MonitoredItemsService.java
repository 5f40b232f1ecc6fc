/*
 * Turns server push subscriptions into Rx streams. Each subscription to monitorUpdatesLinks
 * creates its own ServerSubscription through the factory and registers every link on it. It then
 * emits each registration's "updates" object tagged with its link, and closes the server
 * subscription on unsubscribe. The connection status of active subscriptions is copied into one
 * shared BehaviorSubject that starts OFFLINE. The single-link and field-filtered overloads narrow
 * this stream to plain JSON, and the item variant writes each update into an FTItem.
 */
package com.mellarel.security.commandcentremobile.services;

import android.text.TextUtils;

import com.annimon.stream.function.Supplier;
import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.common.ConnectionStatus;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.AccessZone;
import com.mellarel.security.commandcentremobile.items.Door;
import com.mellarel.security.commandcentremobile.items.FTItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.Subscriptions;

public class MonitoredItemsService {

    /**
     * Shared by every monitor stream, so it holds whichever status was emitted last. New
     * subscribers receive the current value at once.
     */
    private final BehaviorSubject<ConnectionStatus> mStatusSubject = BehaviorSubject.create(ConnectionStatus.OFFLINE);
    private final Supplier<ServerSubscription> mSubscriptionFactory;

    public MonitoredItemsService(final Supplier<ServerSubscription> subscriptionFactory) {
        mSubscriptionFactory = subscriptionFactory;
        mStatusSubject.onNext(ConnectionStatus.OFFLINE);
    }

    public Observable<ConnectionStatus> connectionStatus() {
        return mStatusSubject;
    }

    public Observable<JSONObject> monitorUpdatesLink(final Link url) {
        Util.ParameterAssert(url);

        ArrayList<Link> links = new ArrayList<>();
        links.add(url);
        return monitorUpdatesLinks(links).map(MonitoredItemsChanges::getUpdates);
    }

    public Observable<MonitoredItemsChanges> monitorUpdatesLinks(final ArrayList<Link> urls) {
        // A cold observable: no server subscription exists until someone subscribes, and each
        // subscriber gets its own.
        return Observable.create(subscriber -> {
            final ServerSubscription subscription = mSubscriptionFactory.get();
            Subscription statusSubscription = subscription.getConnectionStatus().subscribe(mStatusSubject::onNext);

            ArrayList<SubscriptionRegistration> registrations = new ArrayList<>();

            for (Link link : urls) {
                SubscriptionRegistration registration = subscription.registerURL(link.getUrl());
                registrations.add(registration);

                // A message without an "updates" object throws FatalError inside map. Rx turns
                // this into onError for the subscriber.
                registration.asObservable().map(updates -> {
                    try {
                        JSONObject result = updates.getJSONObject("updates");
                        return new MonitoredItemsChanges(link, result);
                    }
                    catch (JSONException ex) {
                        throw new FatalError(ex.getMessage());
                    }
                }).subscribe(subscriber::onNext, subscriber::onError);
            }

            // Called once, after every link has been registered on this subscription.
            subscription.updateSubscription();
            // On unsubscribe, status copying stops and the server subscription is closed.
            subscriber.add(Subscriptions.create(() -> {
                statusSubscription.unsubscribe();
                subscription.close();
            }));
        });
    }

    public Observable<JSONObject> monitorUpdatesLink(final Link url, final ArrayList<String> fields) {
        Util.ParameterAssert(url);
        Util.ParameterAssert(fields);

        // The fields become one comma-separated query parameter; for example, ["name","state"]
        // gives fields=name,state.
        return monitorUpdatesLink(url.withQueryParameterF("fields", Util.joinString(fields, ",")));
    }

    // Applies each received update to the item; doors and entry access zones go through their typed setters.
    private Observable<JSONObject> monitorItemWithUpdatesLink(final FTItem item, final Link url) {
        Util.ParameterAssert(item);
        Util.ParameterAssert(url);

        return monitorUpdatesLink(url).doOnNext(updates -> {
            final Iterator<String> i = updates.keys();

            while(i.hasNext()) {
               final String key = i.next();

                try {
                    // The casts need the right item type: "doors" updates must come only for an
                    // AccessZone and "entryAccessZone" only for a Door, otherwise a
                    // ClassCastException is thrown.
                    switch (key) {
                        case "doors":
                            // The update holds JSON, parsed here as the items' constructors do.
                            JSONArray doorsJSON = updates.getJSONArray(key);
                            ArrayList<Door> doors = new ArrayList<>();
                            for (int d = 0; d < doorsJSON.length(); d++) {
                                doors.add(new Door(doorsJSON.getJSONObject(d)));
                            }
                            ((AccessZone) item).setDoors(doors);
                            break;
                        case "entryAccessZone":
                            ((Door) item).setEntryAccessZone(new AccessZone(updates.getJSONObject(key)));
                            break;
                        default:
                            // Any other key is passed to setValue as the raw JSON value.
                            item.setValue(key, updates.get(key));
                            break;
                    }
                } catch (JSONException ex) {
                    // Malformed door or zone JSON ends the stream with a FatalError.
                    throw new FatalError(ex.getMessage());
                }
            }
        });
    }

    public Observable<JSONObject> monitorItemWithUpdatesLink(final FTItem item, final Link url, final ArrayList<String> fields) {
        Util.ParameterAssert(item);
        Util.ParameterAssert(url);
        Util.ParameterAssert(fields);

        return monitorItemWithUpdatesLink(item, url.withQueryParameterF("fields", TextUtils.join(",", fields)));
    }
}
