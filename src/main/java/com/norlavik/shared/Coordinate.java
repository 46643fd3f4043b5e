/*
 * Immutable integer 3D point whose equality and hash use only x, y and z, plus a mutable transient
 * score used for ordering and display. The hash is computed once in the constructor, and score
 * never enters equality, so instances stay stable as hash keys while COMPARATOR_BY_SCORE ranks
 * them by score, then x, y and z.
 */
package com.norlavik.shared;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Comparator;

public final class Coordinate implements Serializable
{
	private static final long serialVersionUID = 6016897278218835753L;
	public final int x;
	public final int y;
	public final int z;
	public final int hashcode;
	/**
	 * Not serialized and not copied by the copy constructor, so it reads 0.0 after deserialization
	 * or copying.
	 */
	public transient volatile double score;

	private static final DecimalFormat scoreFormat = new DecimalFormat("#.##");

	public static final Comparator<Coordinate> COMPARATOR_BY_SCORE = new Comparator<Coordinate>()
	{
		@Override
		public final int compare(final Coordinate o1, final Coordinate o2)
		{
			int result;
			if((result = Double.compare(o1.score, o2.score)) == 0) result = o1.x - o2.x;
			if(result == 0) result = o1.y - o2.y;
			if(result == 0) result = o1.z - o2.z;
			if(result == 0 && !o1.equals(o2))
				throw new AssertionError("Comparison method violates its general contract!");
			return result;
		}
	};

	public Coordinate(final int x, final int y, final int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		// Example: (1, 2, 3) gives ((1 + 31) * 31 + 2) * 31 + 3 = 30817.
		this.hashcode = ((this.x + 31) * 31 + this.y) * 31 + this.z;
	}

	public Coordinate(final Coordinate coordinate)
	{
		this.x = coordinate.x;
		this.y = coordinate.y;
		this.z = coordinate.z;
		this.hashcode = coordinate.hashcode;
	}

	public Coordinate(final int x, final int y, final int z, final double score)
	{
		this(x, y, z);
		this.score = score;
	}

	@Override
	public final int hashCode()
	{
		return hashcode;
	}

	@Override
	public final boolean equals(final Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		final Coordinate other = (Coordinate)obj;
		if(x != other.x)
			return false;
		if(y != other.y)
			return false;
		if(z != other.z)
			return false;
		return true;
	}

	/**
	 * Overload chosen when the argument is statically a Coordinate; it skips the class check
	 * because the class is final.
	 */
	public final boolean equals(final Coordinate other)
	{
		if(this == other)
			return true;
		if(other == null)
			return false;
		if(x != other.x)
			return false;
		if(y != other.y)
			return false;
		if(z != other.z)
			return false;
		return true;
	}

	@Override
	public final java.lang.String toString()
	{
		// Score is rounded to at most two decimals, for example 1.256 prints as 1.26 and 2.0 as 2.
		return new StringBuilder().append("Coordinate [").append("x=").append(x).append(", y=").append(y)
				.append(", z=").append(z).append(" ").append(",score=").append(scoreFormat.format(score))
				.append("]").toString();
	}
}
