package jp.co.quavovex.ticket.model;

/**
 * マイチケットの一覧項目（未使用）
 */
public class ItemTicket {
}
