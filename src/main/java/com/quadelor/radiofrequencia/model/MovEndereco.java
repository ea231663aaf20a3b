package com.quadelor.radiofrequencia.model;

/**
 * Uma linha de MovEnderecos (a O.S.), como selecionarOS a lê. Os setters só são chamados quando a
 * coluna não é nula, então os getters devolvem 0 ou "" para o que nunca foi atribuído.
 */
public class MovEndereco {

	private int id;
	private Integer enderecoId;
	private String situacao;
	private int rua;
	private String area = "";
	private int filialId;
	private Integer estoqueId;

	public int getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setEnderecoId(Integer enderecoId) {
		this.enderecoId = enderecoId;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	public int getRua() {
		return rua;
	}

	public void setRua(Integer rua) {
		this.rua = rua;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	/**
	 * 0 quando a O.S. não tem filial, e então getOSFilialId usa a filial do usuário.
	 */
	public int getFilialId() {
		return filialId;
	}

	public void setFilialId(Integer filialId) {
		this.filialId = filialId;
	}

	public void setEstoqueId(Integer estoqueId) {
		this.estoqueId = estoqueId;
	}

}
