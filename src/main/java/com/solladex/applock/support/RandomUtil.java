package com.solladex.applock.support;

import com.solladex.applock.util.ListUtils;

import java.util.List;
import java.util.Random;

public class RandomUtil {
	private static final Random random = new Random();

	/**
	 * Return an int from the system random seed
	 * 
	 * @return An int from the system random seed
	 */
	public static int nextRandomInt() {
		// The result lies in [0, bound), where the bound varies with nanoTime.
		return random.nextInt(Math.abs((int) (System.nanoTime() % Integer.MAX_VALUE)) + 1);
	}

	/**
	 * Return an int that is 0 to upperBound from the system random seed.
	 * 
	 * @param upperBound
	 *            The upper bound of the random number generation
	 * 
	 * @return An int that is 0 to upperBound from the system random seed
	 */
	public static int randomBelow(int upperBound) {
		// A non-positive bound yields 0.
		if (upperBound > 0) {
			// The modulo keeps the result in [0, upperBound).
			return nextRandomInt() % upperBound;
		} else {
			return 0;
		}
	}

	/**
	 * Return a random range of integers from lowerBound (inclusive) to
	 * upperBound (exclusive) that is shuffled.
	 * 
	 * @param lowerBound
	 *            The inclusive lower bound of the range of integers
	 * @param upperBound
	 *            The exclusive upper bound of the range of integers
	 * 
	 * @return A range of integers that are shuffled
	 */
	public static int[] shuffledRange(int lowerBound, int upperBound) {
		// An empty or reversed range gives an empty array.
		if (upperBound <= lowerBound) {
			return new int[0];
		} else {
			final List<Integer> integers = ListUtils.newList();

			// Fill the list with the whole range
			for (int i = lowerBound; i < upperBound; i++) {
				integers.add(i);
			}

			final int integerCount = integers.size();
			final int[] result = new int[integerCount];

			// Each pick removes the chosen value, so every value appears exactly once. For
			// example, shuffledRange(2, 5) returns 2, 3 and 4 in some order.
			for (int i = 0, randomIndex; i < result.length; i++) {
				// Get a random index from the array of indices
				randomIndex = RandomUtil.randomBelow(integers.size());

				// Add the value at that index to the random list
				result[i] = integers.get(randomIndex);

				// Remove the used value
				integers.remove(randomIndex);
			}

			return result;
		}
	}

	/**
	 * Return a random, shuffled range of integers from 0 to upperBound
	 * (exclusive)
	 * 
	 * @param upperBound
	 *            The exclusive upper bound of the range of integers
	 * 
	 * @return A range of integers that are shuffled
	 */
	public static int[] shuffledIndices(int upperBound) {
		return shuffledRange(0, upperBound);
	}
}
