/*
 * Pairs a ResolveInfo with a mutable float weight and its owning ActivityChooserModel. Ordering,
 * equality and hashing all use the weight alone.
 */
package nl.welnofen.singers;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable
{
	public final ResolveInfo resolveInfo;
	public float weight;
	
	final ActivityChooserModel owner;

	public WeightedResolveInfo(final ActivityChooserModel owner, final ResolveInfo info)
	{
		this.owner = owner;
		this.resolveInfo = info;
	}
	
	/**
	 * Sorts by descending weight. With this at 2.0 and that at 1.0 the result is negative, so this
	 * sorts first. For non-negative floats the raw bit order matches numeric order.
	 */
	public final int compareTo(final Object that)
	{
		return Float.floatToIntBits(((WeightedResolveInfo)that).weight)
				- 
				Float.floatToIntBits(this.weight);
	}
	
	/**
	 * Two instances with equal weight bits are equal even when their resolveInfo differs, which
	 * keeps equals consistent with hashCode.
	 */
	public final boolean equals(final Object that)
	{
		boolean result = false;
		
		if (this == that)
		{
			result = true;
		}
		else if (that == null)
		{
			result = false;
		}
		else if (this.getClass() != that.getClass())
		{
			result = false;
		}
		else
		{
			final WeightedResolveInfo other = (WeightedResolveInfo)that;
			
			if (Float.floatToIntBits(this.weight) != Float.floatToIntBits(other.weight))
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		
		return result;
	}
	
	public final int hashCode()
	{
		return 31 + Float.floatToIntBits(this.weight);
	}
	
	public final String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("resolveInfo:").append(resolveInfo.toString());
		
		// BigDecimal shows the float's exact binary value, for example 0.1f as
		// 0.100000001490116119384765625.
		builder.append("; weight:").append(new BigDecimal(this.weight));
		builder.append("]");
		
		return builder.toString();
	}
}
