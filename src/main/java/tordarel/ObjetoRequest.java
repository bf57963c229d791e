/*
 * Collects taxpayer registration fields in two static arrays, names and values, in which each
 * index pairs a field name with its value. addContribuyente sends both arrays through WSConecFM,
 * using the service URL and credentials held in TordaRel. Because the arrays are static, every
 * constructor call resets them for all instances, so addContribuyente sends whatever the last
 * constructed object was given.
 */
package tordarel;

public class ObjetoRequest
{
	private static String[] metadatas;
	private static String[] valores;
	
	/**
	 * The constructor must run before addContribuyente, because until then both arrays are null.
	 * Every value starts as null except the logo extension, which defaults to "jpg".
	 */
	public ObjetoRequest()
	{
		metadatas = new String[]{
			"key",
			"csd",
			"passwordCSD",
			"rfc",
			"email",
			"razonSocial",
			"calle",
			"municipio",
			"estado",
			"pais",
			"codigoPostal",
			"regimenFiscal",
			"logo",
			"extensionLogo"
		};
		
		valores = new String[]{
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			"jpg"
		};
	}
	
	/**
	 * Each setter writes the index of its name in metadatas; for example setRfc writes index 3,
	 * which pairs with "rfc".
	 */
	public void setKey(String key)
	{
		this.valores[0] = key;
	}
	
	public void setCsd(String csd)
	{
		this.valores[1] = csd;
	}
	
	public void setPasswordCSD(String password)
	{
		this.valores[2] = password;
	}
	
	public void setRfc(String rfc)
	{
		this.valores[3] = rfc;
	}
	
	public void setEmail(String email)
	{
		this.valores[4] = email;
	}
	
	public void setRazonSocial(String razonSocial)
	{
		this.valores[5] = razonSocial;
	}
	
	public void setCalle(String calle)
	{
		this.valores[6] = calle;
	}
	
	public void setMunicipio(String municipio)
	{
		this.valores[7] = municipio;
	}
	
	public void setEstado(String estado)
	{
		this.valores[8] = estado;
	}
	
	public void setPais(String pais)
	{
		this.valores[9] = pais;
	}
	
	public void setCodigoPostal(String codigoPostal)
	{
		this.valores[10] = codigoPostal;
	}
	
	public void setRegimenFiscal(String regimen)
	{
		this.valores[11] = regimen;
	}
	
	public void setLogo(String logo)
	{
		this.valores[12] = logo;
	}
	
	public void setExtensionLogo(String extension)
	{
		this.valores[13] = extension;
	}
	
	
	/**
	 * Sends the fields to the service's addContribuyente with the configured credentials and
	 * returns its answer, or its refusal text.
	 */
	public static String addContribuyente()
	{
		// A new connector is built on each call, so changes to the TordaRel settings take effect
		// on the next send.
		WSConecFM cfm = new WSConecFM();
		cfm.setUrlTimbrado(TordaRel.urlService);
		cfm.setUserId(TordaRel.UserId);
		cfm.setUserPass(TordaRel.UserPass);
		String response = cfm.addContribuyente(metadatas, valores);
		return response;
	}
	
}
