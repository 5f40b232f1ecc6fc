/*
 * Carries one controller's reply back to the listener. In synchronous mode respond stores a value
 * that is read through response. After setWillRespondAsynchronously, the reply is instead a
 * one-value observable that respond emits and completes. Subscriptions a controller registers with
 * addSubscription live until abandon, which respond calls after its reply and the listener calls
 * when it drops the wait.
 */
package com.mellarel.security.commandcentremobile.demoSite.server

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.services.Session
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import rx.Subscription
import rx.subjects.ReplaySubject
import rx.subscriptions.CompositeSubscription

class RouteResponse {
	companion object {
		private val LOG: Logger = LoggerFactory.getLogger(RouteResponse::class.java)
	}

	private var mResponse: Any? = null
	private var mResponseSubject: ReplaySubject<Any?>? = null
	private val mSubscriptions = CompositeSubscription()
	/**
	 * Stays INVALID until the controller sets a code or inferStatusCodeForResult fills one in.
	 */
	var statusCode = Session.HttpStatusCode.INVALID
	val headers = HashMap<String, String>()
	val isAsynchronous get() = mResponseSubject != null
	val response: Any?
		get() {
			if (mResponseSubject != null) {
				throw FatalError("called getResponse on RouteResponse with asynchronous response!")
			}

			return mResponse
		}

	init {
		headers["Content-Type"] = "application/json"
	}

	fun setHeader(key: String, value: String) {
		headers[key] = value
	}

	fun inferStatusCodeForResult(result: Any?) {
		if (statusCode == Session.HttpStatusCode.INVALID) {
			// For example, 0 or "x" give OK, while null or "" give NO_CONTENT.
			statusCode = if (result != null && (result !is String || !result.isNullOrEmpty())) Session.HttpStatusCode.OK else Session.HttpStatusCode.NO_CONTENT
		}
	}

	fun asObservable(): Observable<Any?> {
		val subject = mResponseSubject
		if (subject == null) {
			throw FatalError("called asObservable on RouteResponse with synchronous response!")
		}
		return subject
	}

	@JvmOverloads
	fun respond(resultData: Any? = null) {

		// This only logs; the value is still stored or emitted below.
		if (mSubscriptions.isUnsubscribed) {
			LOG.error("DEMOSITE: Attempt to send data via an abandoned or already completed response")
		}

		inferStatusCodeForResult(resultData)

		val subject = mResponseSubject

		if (subject != null) {
			subject.onNext(resultData)
			subject.onCompleted()
		} else {
			mResponse = resultData
		}

		// Ends the controller's registered subscriptions once its single reply has gone out.
		abandon()
	}

	fun setWillRespondAsynchronously() {
		// Must come before respond, which would otherwise already have stored a synchronous value.
		Util.Assert(mResponse == null)
		// Replays the last value to a late subscriber, since the listener subscribes only after
		// the controller call returns.
		this.mResponseSubject = ReplaySubject.createWithSize(1)
	}

	fun abandon() {
		// A CompositeSubscription stays unsubscribed, so any subscription added after this is
		// unsubscribed as soon as it is added.
		mSubscriptions.unsubscribe()
	}

	fun addSubscription(subscription: Subscription) {
		mSubscriptions.add(subscription)
	}
}
