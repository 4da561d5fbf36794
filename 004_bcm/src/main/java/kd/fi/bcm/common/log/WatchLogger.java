/*
 * Logger that prefixes each message with elapsed milliseconds and the bcm call sites leading to
 * it. startWatch opens a timing span; warn, info and debug report time since the previous
 * checkpoint and set a new one, while the End methods report time since the span opened and close
 * it. Spans nest on the stacks of FragmentStopwatch, owned per logger or shared per thread
 * depending on the subclass.
 */
package kd.fi.bcm.common.log;

import com.google.common.base.Ticker;

import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class WatchLogger {
	private Log log;
	/**
	 * Counts error calls per thread across every WatchLogger; once past 50 on a thread, the error
	 * methods log nothing there.
	 */
	private static final ThreadLocal<AtomicInteger> LOG_TIMES =
            ThreadLocal.withInitial(() -> new AtomicInteger(0));
	
	private static final int MAX_LOG_TIMES = 50;
	
	public WatchLogger(Class<?> clazz) {
		this.log = LogFactory.getLog(clazz);
	}
	
	public void startWatch(){
		getStopwatch().start(true);
	}
	
	public void resetWatch(){
		getStopwatch().resetWatch();
	}
	
	protected abstract FragmentStopwatch getStopwatch();
	
	/**
	 * Measures from the previous checkpoint, then sets a new one so the next message times only
	 * the work in between.
	 */
	public void warn(String msg){
		msg = addWatchTime(msg, false);
		log.warn(msg);
		getStopwatch().start(false);
	}

	public void info(String msg) {
		msg = addWatchTime(msg, false);
		log.info(msg);
		getStopwatch().start(false);
	}

	public void debug(String msg) {
		msg = addWatchTime(msg, false);
		log.debug(msg);
		getStopwatch().start(false);
	}

	/**
	 * Measures from the matching startWatch and closes that span; no checkpoint is added.
	 */
	public void infoEnd(String msg) {
		msg = addWatchTime(msg, true);
		log.info(msg);
	}

	public void debugEnd(String msg) {
		msg = addWatchTime(msg, true);
		log.debug(msg);
	}

	public void errorEnd(String msg) {
		msg = addWatchTime(msg, true);
		log.error(msg);
	}

	private String addWatchTime(String msg, boolean isEnd) {
		StackTraceElement[] lvStacks = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder(100);
		sb.append("--bcm--").append(getStopwatch().elapsed(TimeUnit.MILLISECONDS, isEnd)).append("ms ----");
		// Reverse order makes pollFirst return the highest stack index, the outermost caller,
		// first.
		TreeSet<Integer> order = new TreeSet<>(
				(o1, o2) -> (o2 - o1)
				);
		// Index 3 is the code that called the logging method; up to three bcm frames outside the
		// cache package are kept.
		for(int i = 3 ; i < lvStacks.length && order.size() < 3; i++) {
			if(!lvStacks[i].getClassName().startsWith("kd.fi.bcm.common.cache") && lvStacks[i].getClassName().contains(".bcm.")) {
				order.add(i);
			}
		}
		if(!order.isEmpty()) {
			int size = order.size();
			for(int i = 0; i < size; i++) {
				int index = order.pollFirst();
				if(i == 0) {
					String superClassName = getSuperClassName(lvStacks[index]);
					sb.append(superClassName);
				}

				sb.append('.').append(lvStacks[index].getMethodName()).append('[').append(lvStacks[index].getLineNumber()).append(']');
			}
		} else {
			// With no bcm frame found, it falls back to frames 4 and 3, printing frame 3's method
			// as name()[line].
			if (lvStacks[4].getClassName().contains(".bcm.")) {
				String superClassName = getSuperClassName(lvStacks[4]);
				sb.append(superClassName)
                    .append('.').append(lvStacks[4].getMethodName())
                    .append('[').append(lvStacks[4].getLineNumber()).append(']');
            }
			sb.append('.').append(lvStacks[3].getMethodName())
			.append("()[").append(lvStacks[3].getLineNumber()).append(']');
		}
		
		return sb.append(msg).toString();
	}
	
	private String getSuperClassName(StackTraceElement s ) {
		// Returns the text after the last dot, e.g. kd.fi.bcm.Foo gives Foo.
		String[] packs = s.getClassName().split("\\."); 
		return packs[packs.length - 1];
	}

	public void error(String msg) {
		if(LOG_TIMES.get().incrementAndGet() > MAX_LOG_TIMES) return;
		msg = addWatchTime(msg, false);
		log.error(msg);
		// 报错时也重新记录当前时间
		getStopwatch().start(false);
	}
	
	public void error(Throwable e) {
		if(LOG_TIMES.get().incrementAndGet() > MAX_LOG_TIMES) return;
		log.error("--bcm--", e);
	}

	public void error(String msg, Throwable e) {
		if(LOG_TIMES.get().incrementAndGet() > MAX_LOG_TIMES) return;
		log.error("--bcm--" + msg, e);
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public static class WatchLoggerNew extends WatchLogger {
		private FragmentStopwatch watch = FragmentStopwatch.createUnstarted();
		
		public WatchLoggerNew(Class<?> clazz) {
			super(clazz);
		}

		protected FragmentStopwatch getStopwatch(){
			return watch;
		}

	}
	
	/**
	 * Because the stopwatch is per thread, a span opened by a logger in one class can be closed by
	 * a logger in another class on the same thread.
	 */
	public static class WatchLoggerSyncro extends WatchLogger {
		// 同一线程内的日志共用一个计时器
		private static ThreadLocal<FragmentStopwatch> localStopwatches = new ThreadLocal<FragmentStopwatch>(){

			@Override
		    protected FragmentStopwatch initialValue() {
		        return FragmentStopwatch.createUnstarted();
		    }
		};
		
		public WatchLoggerSyncro(Class<?> clazz) {
			super(clazz);
		}

		protected FragmentStopwatch getStopwatch(){
			return localStopwatches.get();
		}

	}
	
	/**
	 * 
	 * 创建日志实例
	 * 
	 * @param isSyncro 是否在线程内共用计时器
	 * @param clazz 日志所属类
	 * @return 日志实例
	 */
	public static WatchLogger getInstanceLog(boolean isSyncro, Class<?> clazz) {
		
		return isSyncro ? new WatchLoggerSyncro(clazz) : new WatchLoggerNew(clazz);
	}

	/**
	 * 分段计时器
	 * 基于Stack（后进先出） 实现
	 * */
	private static class FragmentStopwatch {
		/**
		 * watchTimeStack holds checkpoints, startStack the open spans' start times, and
		 * preEndTimeStack the checkpoint on top when each span opened, so closing a span can
		 * restore it.
		 */
		private Stack<Long> watchTimeStack = new Stack<>();
		private Stack<Long> startStack = new Stack<>();
		private Stack<Long> preEndTimeStack = new Stack<>();
		private static final Ticker ticker = Ticker.systemTicker();

		protected void start(boolean isStartWatch) {
			long time = ticker.read();
			if (isStartWatch) {
				this.startStack.push(time);
				this.preEndTimeStack.push(watchTimeStack.isEmpty() ? time : watchTimeStack.peek());
			}
			this.watchTimeStack.push(time);
		}

		protected long elapsed(TimeUnit unit, boolean isEnd) {
			return unit.convert(ticker.read() - calculateTime(isEnd), TimeUnit.NANOSECONDS);
		}

		/**
		 * 求计时的起点时间
		 * 1. 循环多次执行，最顶端方法执行时间计算
		 * 2. 递归执行时，最顶端方法执行时间计算
		 */
		long calculateTime(boolean isEnd) {
			// 栈为空时返回当前时间
			if(startStack.isEmpty() || watchTimeStack.isEmpty()) {
				return ticker.read();
			}
			// Trace: startWatch at 0 sets start [0], watch [0]; info at 5 pops 0, reports 5,
			// pushes 5; info at 8 pops 5, reports 3; infoEnd at 12 pops start 0, reports 12 and
			// pops checkpoints down to the saved 0.
			long startTime = startStack.peek();
			long watchTime = watchTimeStack.peek();
			// 出栈
			if(isEnd) this.startStack.pop();
			// 多次执行循环情况
			if(startTime == watchTime) {
				return	watchTimeStack.pop();
			}
			long time;
			time = isEnd ? startTime : watchTimeStack.pop();
			// 结束时清除本次计时内记录的时间点
			if(isEnd && !preEndTimeStack.isEmpty()) {
				long presTime = preEndTimeStack.pop();
				while(!watchTimeStack.isEmpty()) {
					long temp = watchTimeStack.peek();
					if(presTime == temp) {
						break;
					} else {
						watchTimeStack.pop();
					}
				}
			}
			return time;
		}

		/**
		 * After this, elapsed values read 0 until startWatch opens a new span.
		 */
		void resetWatch() {
			watchTimeStack.clear();
			startStack.clear();
		}

		/**
		 * Creates (but does not start) a new stopwatch using System.nanoTime() as its time source.
		 */
		private static FragmentStopwatch createUnstarted() {
			return new FragmentStopwatch();
		}
	}
}
