/*
 * Provides a small promise type, Deferred, whose state moves once from pending to resolved or
 * rejected, storing the value and calling the matching listeners in insertion order. Listeners
 * added after settlement run immediately, and every method is synchronized, so listeners run under
 * the Deferred's lock. DeferProvider hands out one shared Deferred and replaces it once finished.
 * DeferProviderUseCache keeps a finished one until its expiry has passed. DeferredB is a
 * resolve-only variant.
 */
package com.evrovan.map.loc;

import com.evrovan.map.loc.putil.BaseUtil;
import com.evrovan.map.loc.putil.LogUtil;

import java.util.LinkedList;
import java.util.List;

class pdefer {

	enum State {
		pending, resolved, rejected
	}

	interface DeferListener<M> {
		public void onFinish(M obj);
	}

	static class Deferred<E, F> {

		private State state;
		private List<DeferListener<E>> doneLs;
		private List<DeferListener<F>> failLs;
		private E doneObj;
		private F failObj;

		public Deferred() {
			this.state = State.pending;
			this.doneLs = new LinkedList<DeferListener<E>>();
			this.failLs = new LinkedList<DeferListener<F>>();
			this.doneObj = null;
			this.failObj = null;
		}

		public synchronized boolean isResolved() {
			return this.state == State.resolved;
		}

		public synchronized boolean isRejected() {
			return this.state == State.rejected;
		}

		public synchronized boolean isFinished() {
			return this.state == State.rejected || this.state == State.resolved;
		}

		public synchronized E getDoneObj() {
			return this.doneObj;
		}

		public synchronized F getFailObj() {
			return this.failObj;
		}

		/**
		 * A listener added after rejection is neither called nor stored.
		 */
		public synchronized Deferred<E, F> done(DeferListener<E> listener) {
			if (isResolved()) {
				listener.onFinish(this.doneObj);
			} else if (!isRejected()) {
				this.doneLs.add(listener);
			}
			return this;
		}

		public synchronized Deferred<E, F> fail(DeferListener<F> listener) {
			if (isRejected()) {
				listener.onFinish(this.failObj);
			} else if (!isResolved()) {
				this.failLs.add(listener);
			}
			return this;
		}

		public synchronized Deferred<E, F> then(DeferListener<E> doneListener,
				DeferListener<F> failListener) {
			return this.done(doneListener).fail(failListener);
		}

		/**
		 * The first resolve or reject wins; later calls are ignored and return this. Lists are
		 * cleared afterwards so the listeners are not held.
		 */
		public synchronized Deferred<E, F> resolve(E obj) {
			if (isFinished()) {
				return this;
			}
			this.doneObj = obj;
			this.state = State.resolved;
			for (DeferListener<E> dl : doneLs) {
				dl.onFinish(obj);
			}
			doneLs.clear();
			return this;
		}

		public synchronized Deferred<E, F> reject(F obj) {
			if (isFinished()) {
				return this;
			}
			this.failObj = obj;
			this.state = State.rejected;
			for (DeferListener<F> dl : failLs) {
				dl.onFinish(obj);
			}
			failLs.clear();
			return this;
		}
	}

	/**
	 * before resolve() is called, listeners just collected in a list, After
	 * resolve() called: 1,the last-time result should be cared: cache it,
	 * immediately call every listener 2,future listes are the same as 1
	 */
	static class DeferProvider<E, F> {
		public DeferProvider() {
		}

		public DeferProvider(DeferListener<E> doneOnce,
				DeferListener<F> failOnce) {
			this.doneOnce = doneOnce;
			this.failOnce = failOnce;
		}

		/**
		 * The Deferred currently shared by all callers of getDefer and refreshDefer.
		 */
		protected Deferred<E, F> defer;

		// these listeners are to be added to each defer before any other
		// listeners,
		// these listeners are called once for each defer.
		private DeferListener<E> doneOnce;
		private DeferListener<F> failOnce;

		/**
		 * The once-listeners are added first on a new Deferred, so they run before every client
		 * listener.
		 */
		protected Deferred<E, F> instanceNewDefer() {
			Deferred<E, F> defer = new Deferred<E, F>();
			if (doneOnce != null) {
				defer.done(doneOnce);
			}
			if (failOnce != null) {
				defer.fail(failOnce);
			}
			return defer;
		}

		/*
		 * return a defer object, client should add some callback to it
		 */
		public synchronized Deferred<E, F> getDefer() {
			if (defer == null) {
				defer = instanceNewDefer();
			}
			return defer;
		}

		/*
		 * return a defer object, client should add some callback to it
		 */
		public synchronized Deferred<E, F> refreshDefer() {
			// A pending Deferred is always shared; a new one replaces it only after it has
			// finished.
			if (defer == null || defer.isFinished()) {
				defer = instanceNewDefer();
			}
			return this.defer;
		}
	}

	// 一次定位结果要维持多久对后续定位有效
	static class DeferProviderUseCache<E, F> extends DeferProvider<E, F> {
		public DeferProviderUseCache(long expire) {
			this.expire = expire;
		}

		public DeferProviderUseCache(DeferListener<E> doneOnce,
				DeferListener<F> failOnce, long expire) {
			super(doneOnce, failOnce);

			this.expire = expire;
		}

		private final long expire;
		/**
		 * Clock value recorded when the current Deferred finished either way; it is compared
		 * against expire.
		 */
		long finishTime;

		private DeferListener<E> doneListener = new DeferListener<E>() {
			@Override
			public void onFinish(E obj) {
				finishTime = BaseUtil.clock();
			}
		};

		private DeferListener<F> failListener = new DeferListener<F>() {
			@Override
			public void onFinish(F obj) {
				finishTime = BaseUtil.clock();
			}
		};

		@Override
		public synchronized Deferred<E, F> getDefer() {
			if(defer == null)
				defer = instanceNewDefer().then(doneListener, failListener);
			return defer;
		}
		
		@Override
		public synchronized Deferred<E, F> refreshDefer() {
			// && binds tighter than ||, so a new Deferred is made when none exists or the last one
			// finished more than expire ago. Example: expire 10 000, finished at 100 000: asked at
			// 105 000 the result is reused, and at 111 000 it is replaced.
			if (defer == null || defer.isFinished() && BaseUtil.clock() - finishTime > expire) {
				defer = instanceNewDefer().then(doneListener, failListener);
			} else if (defer.isFinished()) {
				LogUtil.log("使用已有结果");
			}

			return defer;
		}
	}

	/**
	 * Has only the resolved state, so done always either fires at once or queues the listener.
	 */
	static class DeferredB<E> {

			private State state;
			private List<DeferListener<E>> doneLs;
			private E doneObj;

			public DeferredB() {
				this.state = State.pending;
				this.doneLs = new LinkedList<DeferListener<E>>();
				this.doneObj = null;
			}

			public synchronized boolean isResolved() {
				return this.state == State.resolved;
			}

			public synchronized E getDoneObj() {
				return this.doneObj;
			}

			public synchronized DeferredB<E> done(DeferListener<E> listener) {
				if (isResolved()) {
					listener.onFinish(this.doneObj);
				} else {
					this.doneLs.add(listener);
				}
				return this;
			}

			/**
			 * A second resolve is ignored, keeping the first value.
			 */
			public synchronized DeferredB<E> resolve(E obj) {
				if (isResolved()) {
					return this;
				}
				this.doneObj = obj;
				this.state = State.resolved;
				for (DeferListener<E> dl : doneLs) {
					dl.onFinish(obj);
				}
				doneLs.clear();
				return this;
			}
		}
}
