/*
 * Holds one billable product's id, price, currency, billing period, description and free and
 * auto-renew flags, all set by the constructor; only the auto-renew flag can change afterwards,
 * and the period code is turned into a display suffix when asked for.
 */
package com.evvira.rnf.avatxt.billing;

public class Product
{
	private String productId;
	private String price;
	private String currency;
	private String period;
	private String description;
	
	// default value.
	private boolean autoRenewing = false;
	private boolean free = false;
	
	public Product(String productId, String price, String currency,
			String period, String description, boolean autoRenewing, boolean free)
	{
		this.productId = productId;
		this.price = price;
		this.currency = currency;
		this.period = period;
		this.description = description;
		this.autoRenewing = autoRenewing;
		this.free = free;
	}
	
	public String getProductId()
	{
		return productId;
	}
	
	public void setAutoRenewing(boolean value)
	{
		autoRenewing = value;
	}
	
	public String getPrice()
	{
		return price;
	}
	
	public String getCurrency()
	{
		return currency;
	}
	
	public String getPeriodSuffix()
	{
		String periodSuffix = "";
		
		if (period != null)
		{
		    // Matching ignores case, so "P1Y" gives "/year" and "p1m" gives "/month"; any other
		    // code, or a null period, leaves the empty suffix.
		    switch (period.toLowerCase())
		    {
			    case "p1y":
			    	periodSuffix = "/year";
			    	break;
			    
			    case "p1m":
	                 periodSuffix = "/month";                   
	                 break;
		    }
		}
		
		return periodSuffix;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public boolean isAutoRenewing()
	{
		return autoRenewing;
	}
	
	public boolean isFree()
	{
		return free;
	}
}
