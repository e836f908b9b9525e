final class ProductTerm extends BaseTerm
{

	int coefficient = 0;

	ProductTerm()
	{
		coefficient = 1;
	}

	ProductTerm(int exp)
	{
		super(exp);
		coefficient = 1;
	}

	ProductTerm(BaseTerm multiplier)
	{
		super(multiplier);
		coefficient = 1;
	}

	final void multiplyBy(ProductTerm term)
	{
		if(coefficient == term.coefficient)
			combine(term);
		else
			coefficient *= mergeFactor(term);
	}

	final void multiplyByTerm(BaseTerm multiplier)
	{
		if(coefficient == 1)
			combine(multiplier);
		else
			coefficient *= mergeFactor(multiplier);
	}

	final void multiplyByFactor(BaseTerm multiplier)
	{
		if(coefficient == 1)
			coefficient *= mergeFactor(multiplier);
		else
			combine(multiplier);
		if(size == 0)
			coefficient = 1;
	}

	public final String toString()
	{
		TermPrinter trimToString = new TermPrinter(this, coefficient);
		return(trimToString.toString());
	}

}

/* @ J2ME @ */
