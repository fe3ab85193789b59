/*
 * Holds one clue with its answer and numeric id, set by the constructor or field by field.
 */
package com.meltetra.crosswords.game.bdmanager.util;

public class PerguntaResposta {
	public PerguntaResposta(int id, String pergunta, String resposta) {
		mId = id;
		mPergunta = pergunta;
		mResposta = resposta;
	}
	
	public PerguntaResposta(){
		
	}

	public String mResposta;
	public String mPergunta;
	public int mId;
}
