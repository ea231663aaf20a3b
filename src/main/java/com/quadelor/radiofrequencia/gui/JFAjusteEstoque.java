package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.AjusteEstoqueController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.bd.Local;
import com.quadelor.radiofrequencia.util.UtilGbc;
import com.quadelor.radiofrequencia.util.UtilMensagem;
import com.quadelor.swing.Acoes;
import com.quadelor.swing.ActionExtension;
import com.quadelor.sys.escopo.SysEscopo;

import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Stock adjustment screen. The operator reads a fixed address first, which zeroes its balance
 * under a new order, and then reads products to post into that address. There is one shared
 * instance, handed out by getFrame.
 */
public class JFAjusteEstoque extends JFGeneric {

	private static final long serialVersionUID = 1L;

	private static JFAjusteEstoque frame;

	// //////////////////////////////
	// VARIAVEIS LOGICAS
	// //////////////////////////////

	private Integer idOS;
	private Integer movEnderecosItemID;
	private JLabel jLabelOS;
	private JLabel jLabelInfoEnderecoAtual;
	private boolean operadorAberturaPreenchido;

	private Integer ultimoEnderecoIDLido;
	private String ultimoEnderecoEANLido;

	private Integer ultimoProdutoIDLido;
	private String ultimoProdutoEANLido;

	// ***************************************************************************************
	// INICIA

	private JFAjusteEstoque() {
		super();

		// The movement type is set before components and actions are built.
		super.setTipoMovEndereco(TipoMovEndereco.AJUSTE_ESTOQUE);

		initComponents();
		initAcoes();

		TITULO = "AJUSTE DE ESTOQUE";
		setTitle(TITULO);

		// BOTOES
		jButtonVoltar.setText("Voltar");
		jButtonLimparCampos.setText("X");

	}

	// //////////////////////////////
	// WIDGETS
	// //////////////////////////////

	@Override
	public void initComponents() {
		int i = 0;
		int colSpan = 2;

		// OS
		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

		// ENDERECO_ATUAL
		jLabelInfoEnderecoAtual = new JLabel();
		jLabelInfoEnderecoAtual.setFont(defaultFonteNegrito);
		jLabelInfoEnderecoAtual.setText("");
		getContentPane().add(jLabelInfoEnderecoAtual, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

		// INFO_ULTIMA_LEITURA
		jLabelInfoUltimaLeitura = new JLabel();
		jLabelInfoUltimaLeitura.setFont(defaultFonteNegrito);
		jLabelInfoUltimaLeitura.setText("");
		getContentPane().add(jLabelInfoUltimaLeitura, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

		// GRADE
		gradeOS = new CadastroNavegacaoGrade();
		getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0, 1.0D, colSpan, defaultInsets));

		// LABEL_EMBALAGEM_OU_ENDERECO_OU_PRODUTO
		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		jLabelEnderecoOuProduto.setText("Endereço:");
		getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));

		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());

		// EMBALAGEM_OU_ENDERECO_OU_PRODUTO
		jTextFieldEnderecoOuProduto = new JTextField();
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
		p.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, defaultInsetsNoSpaces));

		// BOTAO_LIMPAR_CAMPOS
		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);
		p.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(1, 0, 0, null, null, 1, defaultInsetsNoSpaces));

		getContentPane().add(p, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));

		// BOTAO_VOLTAR
		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i++, 2, null, colSpan, defaultInsets));

		// WINDOWSLISTENER - ATIVADOR
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				super.windowActivated(e);
				// Focus goes back to the reading field whenever the window is activated, so the
				// next scan lands there.
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
	}

	@Override
	public void initAcoes() {

		// DEFINE UMA ACAO DENOMINADA ACTIONEXTENSION
		Acoes.setupAcao(this);

		// EMBALAGEM_OU_ENDERECO_OU_PRODUTO + ENTER
		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this, "actionRegistraLeitura"));

		// COMANDAR button Voltar
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));

		// COMANDAR button Limpar Campos
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));

	}

	// //////////////////////////////
	// LISTENERS DE ACAO
	// //////////////////////////////

	@ActionExtension
	@Override
	public void voltar() {

		// The exit confirmation is required only after at least one product has been committed in
		// this session.
		if (ultimoProdutoIDLido != null) {

			// CONFIRMACAO SE O USUARIO QUER SAIR ATRAVES DE CAPTHA
			if (!super.enviarMensagemCaptcha(jButtonVoltar.getText())) {
				return;
			}

		}

		JFInicio.getFrame(this).setVisible(true);
		this.setVisible(false);

	}

	// FUNCAO QUE VERIFICA O unitarioIDTraduzido a partir do unitarioID e enderecoID informado, comparando o multiplicador de destino
	private Object[] traduzUnitarioIDEndereco(Integer id, BigDecimal multiplicador, Integer ultimoEnderecoIDLido, String ultimoEnderecoEANLido) {

		// Returns {destination unit id (Integer), destination multiplier (BigDecimal)}, or null
		// after showing the address EAN in an error message.
		Object[] traducao = AjusteEstoqueController.getAjusteEstoqueController().getModeloUnitarioIDEndereco(ultimoEnderecoIDLido, id, multiplicador);
		if (traducao == null) {
			super.enviarMensagem("erro.produtolido.nao.percence.endereco", new String[] { ultimoEnderecoEANLido });
			return null;
		}

		return traducao;
	}

	// LEITURA
	@ActionExtension
	@Override
	public void registraLeitura() {

		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		// The field is cleared before validation, so every read leaves it empty whether it is
		// accepted or not.
		jTextFieldEnderecoOuProduto.setText("");

		// NULO
		if (valor == null || valor.isEmpty()) {
			super.enviarMensagem("erro.camposvazio.codigobarrasouendereco");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
			return;
		}

		// DEFINICOES DE TRABALHO
		Integer id = null;
		BigDecimal multiplicador = new BigDecimal(1);

		// ---------------------------------------------------
		// TRATA O MULTIPLICADOR INFORMADO (FORMATO: multiplicador*codigo)
		// ---------------------------------------------------

		Integer movEnderecosItemsDetalheID = null;

		// Format multiplier*code, e.g. "3*7891234" reads code 7891234 with multiplier 3. "2*3*4"
		// gives three parts and "5*" gives one part, since trailing empty parts are dropped, so
		// both are rejected. "*5" passes the count but new BigDecimal("") throws and is rejected.
		if (valor.contains("*")) {
			String[] valores = valor.split("\\*"); // RE: "\*" INTERPRETA ESPECIAL

			if (valores.length != 2) {
				super.enviarMensagem("erro.produtoouendereco.incorreto");
				return;
			}

			try {
				valor = valores[1];
				multiplicador = new BigDecimal(valores[0]);
			} catch (Exception e1) {
				super.enviarMensagem("erro.produtoouendereco.incorreto");
				return;
			}
		}

		// FIM-MULTIPLICADOR

		// ---------------------------------------------------
		// IDENTIFICA O COMANDO E VALIDA OS CAMPOS AUXILIARES
		// ---------------------------------------------------

		// LIMPA ITENS ANTIGOS (ROLLBACK TEMPORARIO, SO' PARA CASO DE ACUMULADOS)
		AjusteEstoqueController.getAjusteEstoqueController().rollbackTran();

		// PRODUTO
		id = AjusteEstoqueController.getAjusteEstoqueController().getModeloID(valor);

		// A product lookup comes first, so a code that matches a product is never treated as an
		// address.
		if (id != null) { // TRATA PRODUTO
			// ENDERECO
			if (ultimoEnderecoIDLido == null) {
				UtilMensagem.exibeMensagem(this, TITULO, "erro.develerendereco");
				return;
			}

			// MULTIPLICADOR
			if (multiplicador.compareTo(new BigDecimal(0)) <= 0) {
				super.enviarMensagem("erro.multiplicador.invalido");
				return;
			}

			// TRADUZ O modeloUnitarioID REFERENTE AO ENDERECO DESTINO DO PRODUTO
			// E TRADUZ O MULTIPLICADOR PARA O UNITARIO DE DESTINO
			Object[] unitarioDestino = traduzUnitarioIDEndereco(id, multiplicador, ultimoEnderecoIDLido, ultimoEnderecoEANLido);
			if (unitarioDestino == null) {
				return;
			}
			Integer modeloUnitarioIDDestino = (Integer) unitarioDestino[0];
			BigDecimal multiplicadorDestino = (BigDecimal) unitarioDestino[1];

			// VERIFICA SE PRODUTO E' COMPATIVEL COM A ESTRUTURA HERDADA DO LEGADO
			if (!AjusteEstoqueController.getAjusteEstoqueController().isProdutoEnderecoRestrito(ultimoEnderecoIDLido, id)) {
				super.enviarMensagem("produto.nao.pertence.enderecorestrito");
				return;
			}

			// VERIFICA SE PRODUTO NAO PRECISA DE UNITARIZACAO
			String produtoTipoChecagem = AjusteEstoqueController.getAjusteEstoqueController().getProdutoTipoChecagem(id);
			// Products of checking type "t" must be read one unit at a time. For example "2*code"
			// is rejected while "1*code" or a plain code is accepted.
			if (produtoTipoChecagem != null && produtoTipoChecagem.toLowerCase().equals("t") && multiplicador.abs().compareTo(new BigDecimal(1)) > 0) {
				super.enviarMensagem("aviso.produto.leitura.individual.obrigatoria");
				return;
			}

			// VERIFICA SE PRODUTO CABE NO ENDERECO
			if (!AjusteEstoqueController.getAjusteEstoqueController().isProdutoCabeEndereco(ultimoEnderecoIDLido, id, multiplicador)) {
				super.enviarMensagem("produto.nao.cabe");
				return;
			}

			// INICIA A TRANSACAO (SO' APOS OS TESTES COM MENSAGEM DE ERRO)
			if (!Local.getLocal().setAutoCommitOff()) {
				super.enviarMensagem("erro.abertura.transacao");
				return;
			}

			// CRIA OS ITEMS DO PRODUTO UNIFICADOS POR ID
			// VERIFICA SE EXISTE UM OS COM ESTE ID, SENAO CRIA
			movEnderecosItemID = AjusteEstoqueController.getAjusteEstoqueController().getMovEnderecosItemID(idOS, id);

			// VERIFICA SE HA MOVIMENTACOES PENDENTES PARA PRODUTO. SE EXISTIREM, ELE REATUALIZA O MESMO REGISTRO.
			if (AjusteEstoqueController.getAjusteEstoqueController().isProdutoRastreavel(id)) {
				// For a traceable product, a pending detail record is reused instead of inserting
				// a new one.
				movEnderecosItemsDetalheID = AjusteEstoqueController.getAjusteEstoqueController().getRastreabilidadePendenteID(movEnderecosItemID, id);
			}

			// SENAO ACHOU, INSERE O NOVO REGISTRO
			if (movEnderecosItemsDetalheID == null) {
				// The detail is created with the multiplier as read, not the translated one.
				movEnderecosItemsDetalheID = AjusteEstoqueController.getAjusteEstoqueController().insereProdutoDetalhes(movEnderecosItemID, id, multiplicador, ultimoEnderecoIDLido);
			}

			// INTERLOCUCAO COM O USUARIO E PROTOCOLOS PRELIMINARES DE LEITURA PARA
			// PRODUTOS COM RASTREABILIDADE
			// ---------------------------------------------------------------------

			if (movEnderecosItemsDetalheID != null) {

				// The traceability dialog may change the multiplier, so the destination multiplier
				// is translated again. modeloUnitarioIDDestino stays as it was from the first
				// translation. Cancelling the dialog rolls back the pending detail together with
				// the whole transaction.
				if (AjusteEstoqueController.getAjusteEstoqueController().isProdutoRastreavel(id)) {
					JFRastreabilidade frame = JFRastreabilidade.getFrame(this, movEnderecosItemsDetalheID, produtoTipoChecagem);
					frame.showRastreabilidade(this);

					// VERIFICA SE O PROCEDIMENTO TERMINOU CORRETAMENTE
					if (frame.isTerminarOK()) {
						// MUDA O MULTIPLICADOR PARA O CALCULADO NA TELA DE RASTREABILIDADE, HOUVER MAIS QUE 1
						multiplicador = frame.getMultiplicador();

						// TRADUZ O modeloUnitarioID REFERENTE AO ENDERECO DESTINO DO PRODUTO
						// E TRADUZ O MULTIPLICADOR PARA O UNITARIO DE DESTINO
						unitarioDestino = traduzUnitarioIDEndereco(id, multiplicador, ultimoEnderecoIDLido, ultimoEnderecoEANLido);
						if (unitarioDestino == null) {
							AjusteEstoqueController.getAjusteEstoqueController().rollbackTran();
							return;
						}
						multiplicadorDestino = (BigDecimal) unitarioDestino[1];

						// VERIFICA NOVAMENTE SE PRODUTO CABE NO ENDERECO COM O MULTIPLICADOR CALCULADO
						if (!AjusteEstoqueController.getAjusteEstoqueController().isProdutoCabeEndereco(ultimoEnderecoIDLido, id, multiplicador)) {
							AjusteEstoqueController.getAjusteEstoqueController().rollbackTran();
							super.enviarMensagem("produto.nao.cabe");
							return;
						}

					}
					// SENAO TEM QUE DESFAZER A INSERCAO DO RASTREABILIDADE DETALHE PENDENTE,
					// COMO TAMBEM DA TRANSACAO INTEIRA
					else {
						// CANCELA TUDO
						AjusteEstoqueController.getAjusteEstoqueController().rollbackTran();
						super.enviarMensagem("erro.atualizar.registro");
						return;
					}
				}

				// ---------------------------------------------------------------------
				// UPDATE NA TABELA mov_enderecos_items_detalhes, informando alocacao
				// ---------------------------------------------------------------------
				if (AjusteEstoqueController.getAjusteEstoqueController().insereNoEndereco(null, null, // automatico
						movEnderecosItemsDetalheID, ultimoEnderecoIDLido, modeloUnitarioIDDestino, multiplicadorDestino)) {
					AjusteEstoqueController.getAjusteEstoqueController().commitTran();
					// Set only after commit. Once it is set, voltar asks for captcha confirmation.
					ultimoProdutoIDLido = id;
					ultimoProdutoEANLido = valor;
				}
				else {
					AjusteEstoqueController.getAjusteEstoqueController().rollbackTran();
					super.enviarMensagem("erro.atualizar.registro");
					return;
				}
			}
			else {
				AjusteEstoqueController.getAjusteEstoqueController().rollbackTran();
				super.enviarMensagem("erro.atualizar.registro");
				return;
			}

			atualizaLabelInfoUltimaLeitura();
			atualizaGrid();

			return;
		}

		// TRATA ENDERECO

		valor = valor.toUpperCase();

		// ENDERECO - NOVO
		// PRIMEIRO PESQUISA SEM ACRESCENTAR MEDIANO (PODE SER QUE NA LEITURA NAO TENHA LIDO O MEDIANO, DEVIDO AO APLICATIVO)
		// CASO NAO ACHE A PESQUISA SERA' REEXECUTADA COM MEDIANO
		id = AjusteEstoqueController.getAjusteEstoqueController().getEstoqueFixoID(valor);

		// If the first lookup fails and the first character is a configured stock area, a hyphen
		// is put after it and the lookup is retried, e.g. "A0102" becomes "A-0102". valor is never
		// empty here, because split drops trailing empty parts and so valores[1] always has text.
		if ((id == null) && (Config.getConfig().getAreasEstoque().contains(valor.substring(0, 1)))) {
			valor = valor.substring(0, 1) + "-" + valor.substring(1, valor.length());
			id = AjusteEstoqueController.getAjusteEstoqueController().getEstoqueFixoID(valor);
		}

		// Entry-type stock is rejected in the same way as an unknown address. The message differs
		// depending on whether an address is already active.
		if ((id == null) || (AjusteEstoqueController.getAjusteEstoqueController().isEstoqueEntrada(id))) {
			// ENDERECO VAZIO (POSSIVELMENTE ERRADO: DIGITADO ERRADO OU INEXISTENTE)
			// CASO JA EXISTA UM ENDERECO (!!)
			if (ultimoEnderecoIDLido != null) {
				UtilMensagem.exibeMensagem(this, TITULO, "erro.produtoouendereco.incorreto");
			}
			// CASO NAO EXISTA ENDERECO (!!) E ESTE NAO FOR ENCONTRADO
			else {
				UtilMensagem.exibeMensagem(this, TITULO, "erro.naoencontrado.endereco");
			}
			return;
		}

		// ENDERECO DO TIPO LEGADO (VALIDACAO REFERENTE A CRIACAO DA OS)
		if (AjusteEstoqueController.getAjusteEstoqueController().getEnderecoLegadoID(id) == null) {
			super.enviarMensagem("estoquesEnderecoID.nao.encontrado");
			return;
		}

		// verifica se o multiplo novo e atual do endereco estao com o mesmo modelo (antigo/novo)
		if (!AjusteEstoqueController.getAjusteEstoqueController().validaCadastroEnderecoAntigoModelo(id)) {
			super.enviarMensagem("atencao.modelo.enderecamento.antigonovo.diferente");
			return;
		}

		// VERIFICA SE ENDERECO ESTA VAZIO, SENAO LISTA OS PRODUTOS
		ArrayList<Object[]> modeloSaldoAtualCadastrado = AjusteEstoqueController.getAjusteEstoqueController().getModeloSaldoAtualCadastrado(id);

		StringBuilder sb = new StringBuilder();

		// An address proceeds only when it has at least one registered model row, even if every
		// balance is zero. An address with no rows ends at the "sem enderecamento" message below.
		if (modeloSaldoAtualCadastrado != null && modeloSaldoAtualCadastrado.size() > 0) {

			for (int i = 0; modeloSaldoAtualCadastrado.size() > i; i++) {

				BigDecimal saldoAtual = (BigDecimal) modeloSaldoAtualCadastrado.get(i)[1];
				// Only models with a non-zero balance are listed to the operator.
				if (saldoAtual.compareTo(new BigDecimal(0)) != 0) {

					// PRODUTO
					Integer modeloIDCadastrado = (Integer) modeloSaldoAtualCadastrado.get(i)[0];
					String modeloEANDescricaoCadastrado = AjusteEstoqueController.getAjusteEstoqueController().getModeloEANDescricao(modeloIDCadastrado);
					sb.append(modeloEANDescricaoCadastrado);

				}

			}

			// MENSAGEM COM OS PRODUTOS DO ENDERECO ATUAL - TRATA CURVA ABC
			String enderecoCurvaABC = AjusteEstoqueController.getAjusteEstoqueController().getEnderecoCurvaABC(id);
			// The address is shown with its ABC curve in parentheses when it has one, e.g.
			// "A-0102(B)".
			UtilMensagem.exibeMensagem(this, TITULO, "info.produto.endereco.vinculado.atual", new String[] {
					valor + ((enderecoCurvaABC != null) ? "(" + enderecoCurvaABC + ")" : ""),
					sb.toString()
			});

			// PERGUNTA SE DESEJA ZERAR O SALDO DO ENDERECO
			boolean desejaContinuar = UtilMensagem.exibeMensagemConfirmaCaptcha(this, TITULO, null, //
					"ZERAR saldo do endereço " + valor + " e continuar?");

			if (!desejaContinuar) {
				return;
			}

			// INICIA A TRANSACAO
			if (!Local.getLocal().setAutoCommitOff()) {
				super.enviarMensagem("erro.abertura.transacao");
				return;
			}

			// CRIA OS movEnderecosID PROCESSADOS A PARTIR DA CONFIGURACAO DE TABELA
			Integer idOS_aux;
			// Creating the order, creating its items, zeroing the balances and filling in the
			// opening operator all run in one transaction. Any failure rolls back everything.
			if ((idOS_aux = AjusteEstoqueController.getAjusteEstoqueController().criaMovEnderecosAjusteEstoque(id)) != null) {

				// CRIA OS movimentosEnderecosItems
				if (AjusteEstoqueController.getAjusteEstoqueController().criaMovEnderecosItems(idOS_aux, id)) {

					// ZERA OS SALDOS ATUAIS DO ENDERECO
					if (AjusteEstoqueController.getAjusteEstoqueController().zerarSaldoEndereco(id)) {
					}
					else {
						AjusteEstoqueController.getAjusteEstoqueController().rollbackTran();
						super.enviarMensagem("erro.atualizar.registro");
						return;
					}

				}
				else {
					AjusteEstoqueController.getAjusteEstoqueController().rollbackTran();
					super.enviarMensagem("erro.atualizar.registro");
					return;
				}

			}
			else {
				AjusteEstoqueController.getAjusteEstoqueController().rollbackTran();
				super.enviarMensagem("erro.criar.OS");
				return;
			}

			// ---------------------------------------------------------------------------
			// ATUALIZA OPERADOR / DATA DE ABERTURA DA OS
			// ---------------------------------------------------------------------------
			operadorAberturaPreenchido = false;
			if (!atualizaOperadorAbertura(idOS_aux)) {
				AjusteEstoqueController.getAjusteEstoqueController().rollbackTran();
				super.enviarMensagem("erro.atualizar.registro");
				return;
			}

			AjusteEstoqueController.getAjusteEstoqueController().commitTran();
			// Screen state changes only after commit, so a failed or refused address read keeps
			// the previous address active.
			idOS = idOS_aux;
			ultimoEnderecoIDLido = id;
			ultimoEnderecoEANLido = valor;
			jLabelInfoUltimaLeitura.setText("");

			atualizaLabelEnderecosAtuais();
			atualizaGrid();

			return;
		}

		super.enviarMensagem("erro.endereco.sem.enderecamento", new String[] {
				valor
		});

	}

	/**
	 * The prompt asks for an address until one is active, and after that for products or a new
	 * address.
	 */
	private void atualizaLabelEnderecosAtuais() {
		// ATUALIZA INFORMACOES
		jLabelInfoEnderecoAtual.setText("Endereço: " + ((ultimoEnderecoEANLido == null) ? "?" : ultimoEnderecoEANLido));
		if (ultimoEnderecoIDLido == null) {
			jLabelEnderecoOuProduto.setText("Endereço Fixo (EAN):");
		}
		else {
			jLabelEnderecoOuProduto.setText("Produtos ou novo Endereço (EAN):");
		}
	}

	/**
	 * Returns false only when writing the opening operator fails. If writing the date fails, this
	 * still returns true. Each address read makes a new order and clears the flag before calling
	 * this, as resetLabels does.
	 */
	private boolean atualizaOperadorAbertura(Integer idOS_aux) {
		if (!operadorAberturaPreenchido) {
			if (AjusteEstoqueController.getAjusteEstoqueController().getOperadorAbertura(idOS_aux) == null) {
				// PERMITIDO, POIS O MESMO OPERADOR PODE INICIAR OS E TERMINAR
				operadorAberturaPreenchido = AjusteEstoqueController.getAjusteEstoqueController().setOperadorAbertura(idOS_aux);
				return operadorAberturaPreenchido;
			}
			// ELSE PEGA DATA
			else if (AjusteEstoqueController.getAjusteEstoqueController().getDataAbertura(idOS_aux) == null) {
				if (AjusteEstoqueController.getAjusteEstoqueController().setDataAbertura(idOS_aux)) {
					operadorAberturaPreenchido = true;
				}
			}
			else {
				operadorAberturaPreenchido = true;
			}
		}
		return true;
	}

	@ActionExtension
	@Override
	public void limparCampos() {
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}

	@Override
	public void atualizaLabelInfoUltimaLeitura() {
		jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido);
	}

	private void resetLabels() {
		// RESET
		idOS = null;
		operadorAberturaPreenchido = false;
		ultimoEnderecoIDLido = null;
		ultimoEnderecoEANLido = null;
		ultimoProdutoIDLido = null;
		ultimoProdutoEANLido = null;

		// LIMPA LABEL ENDERECO/NIVEL/VAO
		jLabelInfoEnderecoAtual.setText("");

		// LIMPA LABEL INFO AGREGADAS A ULTIMA LEITURA
		jLabelInfoUltimaLeitura.setText("");

		// LIMPA CAMPOS DE LEITURA
		limparCampos();
	}

	// //////////////////////////////
	// FUNCOES AUXILIARES
	// //////////////////////////////

	private void atualizaGrid() {

		// POPULA A GRADE BASEADO NO ULTIMO ENDERECO LIDO
		if (ultimoEnderecoIDLido != null) {
			AjusteEstoqueController.getAjusteEstoqueController().getProdutosDoEnderecoToGrade(ultimoEnderecoIDLido, gradeOS);
		}
		else {

			String querySelect = "*";
			// A one-column, one-row placeholder query, so the grid holds no product data while no
			// address is active.
			String queryFrom = "(SELECT '' [dummy]) X";
			String queryWhere = "1=1";
			String queryOrderBy = "";

			// INICIA O SYSESCOPO
			SysEscopo sysEscopo = new SysEscopo("X", "X", null, querySelect, queryFrom, queryWhere, queryOrderBy);

			// GRADE VAZIA
			gradeOS.setSysEscopo(sysEscopo);

		}

	}

	private void atualizaTela() {
		atualizaLabelEnderecosAtuais();
		atualizaGrid();
	}

	/**
	 * The single instance is reused. Every call clears the order, address and product state and
	 * refreshes the labels and grid, so reopening always starts a new session.
	 */
	public static JFAjusteEstoque getFrame(JFGeneric parentComponent) {
		if (frame == null) {
			frame = new JFAjusteEstoque();
		}

		frame.setLocationRelativeTo(parentComponent);
		frame.resetLabels();
		frame.atualizaTela();

		return frame;
	}

}
