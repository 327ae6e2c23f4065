package ind.fem.black.rayyan.blendicons.api;

import java.util.Iterator;
import java.util.List;

public class IcondyUtil {

	public interface Predicate<T> {
		boolean evaluate(T input);
	}

	/**
	 * Removes from the list, in place, every item the predicate rejects.
	 */
	public static <T> void filter(List<T> list, Predicate<T> predicate) {
		Iterator<T> iterator = list.iterator();
		while (iterator.hasNext()) {
			if (!predicate.evaluate(iterator.next())) {
				iterator.remove();
			}
		}
	}
}
