import java.util.Arrays;

public class QuickSort {

	// sorts a[lo..hi] in ascending order; hi may be lo-1, then nothing is sorted
	static public void sort (int[] a, int lo, int hi) {
		Arrays.sort (a, lo, hi + 1);
	}

}
