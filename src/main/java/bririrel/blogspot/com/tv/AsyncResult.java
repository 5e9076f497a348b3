package bririrel.blogspot.com.tv;

/**
 * What a loader hands back: a result code (0 for success) and, on success, the data.
 */
public class AsyncResult<T> {
	private int result;
	private T data;

	public AsyncResult(int result, T data) {
		this.result = result;
		this.data = data;
	}

	public int getResult() {
		return result;
	}

	public T getData() {
		return data;
	}
}
