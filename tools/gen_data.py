#!/usr/bin/env python3
"""Writes the game's placeholder data files into src/main/resources/.

Every file is named by its decimal resource id, with no extension, in the
formats BaseScreen reads (big-endian). The art is blank: each sprite is a
box of the one flat colour of its set. Run: python3 tools/gen_data.py
"""
import os
import struct
import unicodedata
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(rid, data):
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(data)


# ---- sprite sets: short stride, short height, pixels, short count, 10 shorts each ----

def sprite_set(colour, boxes):
    """boxes: (w, h, x, y[, clear]) - a w x h box drawn at offset x, y, plus
    `clear` transparent columns on its right (the space glyph is w = 0)."""
    opaque_w = max(b[0] for b in boxes) or 1
    sheet_h = max(b[1] for b in boxes)
    stride = opaque_w + 8                      # columns opaque_w.. are transparent (0x0000)
    sheet = ([colour] * opaque_w + [0] * 8) * sheet_h
    out = struct.pack('>hh', stride, sheet_h) + struct.pack('>%dH' % len(sheet), *sheet)
    out += struct.pack('>h', len(boxes))
    for b in boxes:
        w, h, x, y = b[:4]
        clear = b[4] if len(b) > 4 else 0
        out += struct.pack('>10h', x, y, opaque_w - w, 0, w + clear, h, 0, 0, 0, 0)
    return out


# ---- animation sets: short count; byte loop, short frames; short duration, dx, dy, parts ----

def F(ms, *sprites, dx=0, dy=0):
    """One frame: every sprite drawn at the frame origin."""
    return (ms, dx, dy, sprites)


def A(loop, *frames):
    return (loop, frames)


def still(*sprites):
    return A(1, F(500, *sprites))


def anim_set(anims):
    out = struct.pack('>h', len(anims))
    for loop, frames in anims:
        out += struct.pack('>bh', loop, len(frames))
        for ms, dx, dy, sprites in frames:
            out += struct.pack('>4h', ms, dx, dy, len(sprites))
            for s in sprites:
                out += struct.pack('>4h', s, 0, 0, 0)
    return out


STEP = [(0, -4), (0, 4), (-4, 0), (4, 0)]        # up, down, left, right, 4 frames = 16 px


def swap(d):
    """Accepted swap: the tile slides one cell (16 px) toward its neighbour."""
    return A(0, *[F(50, 0, dx=STEP[d][0], dy=STEP[d][1]) for _ in range(4)])


def walk(d):
    """Walker step: slides one cell, then the game moves it to that cell."""
    return A(0, *[F(100, 6 + i % 2, dx=STEP[d][0], dy=STEP[d][1]) for i in range(4)])


# Tile sets: 0 idle, 1-4 shrinking, 5 idle copy, 6 enemy-bar icon (drawn top-left).
TILE = [(14, 14, 1, 1), (12, 12, 2, 2), (10, 10, 3, 3), (6, 6, 5, 5), (2, 2, 7, 7),
        (14, 14, 1, 1), (10, 10, 0, 0)]
APPEAR = A(0, F(80, 3), F(80, 2), F(80, 1), F(80, 0))
MARK = A(0, F(100, 0), F(100, 1), F(100, 0), F(100, 1))
REJECT = A(0, F(100, 0), F(100, 1), F(100, 0))
VANISH = A(0, F(80, 1), F(80, 2), F(80, 3), F(80, 4))
PULSE = A(1, F(400, 0), F(400, 1))
CURSOR_OVER = A(1, F(250, 1), F(250, 0))
SWAPS = [swap(d) for d in range(4)]
REJECTS = [REJECT] * 4

# ---- fonts: glyph i is char 32 + i; advance = width + 1; line = height of 'A' + 2 ----


def glyph(ch, cap):
    base = unicodedata.normalize('NFD', ch)[0]
    big = cap > 8
    if ch in ' \xa0':
        return (0, cap, 0, 0, 4 if big else 3)
    if base in "iIl.,:;'!|`\xb4\xa1\xb7":
        w = 2 if big else 1
    elif base in 'fjrt1()[]{}"-':
        w = 4 if big else 3
    elif base in 'MWmw@%&\xc6\xe6':
        w = 9 if big else 6
    else:
        w = 6 if big else 4
    xh = cap * 5 // 8
    if base in '.,':
        return (w, 2 if base == '.' else 3, 0, cap - 2)
    if base in '-~':
        return (w, 1 + big, 0, cap // 2)
    if base in '\'"`\xb4':
        return (w, 3, 0, 0)
    if base in 'gpqy' or ch == 'j':
        return (w, xh + 2, 0, cap - xh)
    if base.islower() and base not in 'bdfhiklt\xdf':
        return (w, xh, 0, cap - xh)
    return (w, cap, 0, 0)


FONT1, FONT2 = 8, 11                       # cap heights: font 1 (1031), font 2 (1029)


def font(cap):
    return [glyph(chr(c), cap) for c in range(32, 256)]


GLYPHS = {FONT1: font(FONT1), FONT2: font(FONT2)}


def char_width(c, cap):
    """BaseScreen.charWidth: glyph width + 1; chars outside the font draw '?'."""
    g = GLYPHS[cap][ord(c) - 32 if 32 <= ord(c) < 256 else ord('?') - 32]
    return g[0] + (g[4] if len(g) > 4 else 0) + 1


def width(s, cap):
    return sum(char_width(c, cap) for c in s)


def wrap(s, cap, max_width, pages=False):
    """The lines of PuzzleCanvas.wrapText (pages=False) or buildTextPages (True)."""
    lines, start, pos = [], 0, 0
    limit = max_width - 1 - (4 if pages else 0)
    while start < len(s):
        newline = marker = False
        w = 0
        while w <= limit and pos < len(s):
            if s[pos] == '\n':
                newline = True
                break
            if pages and s[pos] == '%' and pos + 1 < len(s) and s[pos + 1].isdigit():
                newline = marker = True
                break
            w += char_width(s[pos], cap)
            pos += 1
        end = pos
        if not newline:
            if pos == len(s):
                end = len(s) - 1
            else:
                end = max(s.rfind(' ', 0, pos + 1), s.rfind('.', 0, pos),
                          s.rfind('@', 0, pos) if pages else -1)
                end = min(pos, len(s) - 1) if end == -1 else pos - 1 if end < start else end
        lines.append(s[start:end if marker else end + 1].strip())
        pos = start = end + 1 + (1 if marker else 0)
    return lines


# ---- text packs: short count, then writeUTF strings; index = text id ----
# Columns = packs: English (9216), French (9217), German (9218), Spanish (9219),
# Portuguese (9220), Italian (9221). The language list (texts 55-60) is in menu
# order; its item 4 (Italiano) loads 9221 and item 5 (Portugues) loads 9220.
LANGS = ['English', 'Fran\xe7ais', 'Deutsch', 'Espa\xf1ol', 'Italiano', 'Portugu\xeas']
T = {
    0: ('Select', 'Choisir', 'W\xe4hlen', 'Elegir', 'Escolher', 'Scegli'),
    1: ('Back', 'Retour', 'Zur\xfcck', 'Volver', 'Voltar', 'Indietro'),
    2: ('Pause', 'Pause', 'Pause', 'Pausa', 'Pausa', 'Pausa'),
    3: ('Exit', 'Quitter', 'Ende', 'Salir', 'Sair', 'Esci'),
    4: ('Yes', 'Oui', 'Ja', 'S\xed', 'Sim', 'S\xec'),
    5: ('No', 'Non', 'Nein', 'No', 'N\xe3o', 'No'),
    6: ('Continue', 'Continuer', 'Weiter', 'Seguir', 'Continuar', 'Continua'),
    7: ('Resume', 'Reprendre', 'Fortsetzen', 'Reanudar', 'Retomar', 'Riprendi'),
    8: ('Main menu', 'Menu', 'Hauptmen\xfc', 'Men\xfa', 'Menu', 'Menu'),
    9: ('Language', 'Langue', 'Sprache', 'Idioma', 'Idioma', 'Lingua'),
    10: ('Menu', 'Menu', 'Men\xfc', 'Men\xfa', 'Menu', 'Menu'),
    13: ('Reset all', 'Tout effacer', 'Alles l\xf6schen', 'Borrar todo', 'Apagar tudo', 'Azzera tutto'),
    14: ('Tutorial', 'Didacticiel', 'Anleitung', 'Tutorial', 'Tutorial', 'Tutorial'),
    15: ('OK', 'OK', 'OK', 'OK', 'OK', 'OK'),
    16: ('Back', 'Retour', 'Zur\xfcck', 'Volver', 'Voltar', 'Indietro'),
    17: ('Play', 'Jouer', 'Spielen', 'Jugar', 'Jogar', 'Gioca'),
    18: ('New game', 'Nouvelle partie', 'Neues Spiel', 'Nueva partida', 'Novo jogo', 'Nuova partita'),
    19: ('Options', 'Options', 'Optionen', 'Opciones', 'Op\xe7\xf5es', 'Opzioni'),
    20: ('High scores', 'Records', 'Bestenliste', 'R\xe9cords', 'Recordes', 'Record'),
    21: ('About', '\xc0 propos', 'Info', 'Acerca de', 'Sobre', 'Info'),
    22: ('Help', 'Aide', 'Hilfe', 'Ayuda', 'Ajuda', 'Aiuto'),
    23: ('Paused', 'En pause', 'Pause', 'En pausa', 'Em pausa', 'In pausa'),
    24: ('Are you sure?', '\xcates-vous s\xfbr ?', 'Bist du sicher?', '\xbfEst\xe1s seguro?',
         'Tem certeza?', 'Sei sicuro?'),
    25: ('Exit the game?', 'Quitter le jeu ?', 'Spiel beenden?', '\xbfSalir del juego?',
         'Sair do jogo?', 'Uscire dal gioco?'),
    26: ('Start a new game? The game in progress will be lost.',
         'Commencer une nouvelle partie ? La partie en cours sera perdue.',
         'Neues Spiel starten? Das laufende Spiel geht verloren.',
         '\xbfEmpezar una nueva partida? Se perder\xe1 la partida en curso.',
         'Come\xe7ar um novo jogo? O jogo em curso ser\xe1 perdido.',
         'Iniziare una nuova partita? La partita in corso andr\xe0 persa.'),
    27: ('Turn the tutorial on?', 'Activer le didacticiel ?', 'Anleitung einschalten?',
         '\xbfActivar el tutorial?', 'Ativar o tutorial?', 'Attivare il tutorial?'),
    28: ('Delete all progress and high scores?', 'Effacer la progression et les records ?',
         'Spielstand und Bestenliste l\xf6schen?', '\xbfBorrar el progreso y los r\xe9cords?',
         'Apagar o progresso e os recordes?', 'Cancellare i progressi e i record?'),
    29: ('Thank you for playing.', "Merci d'avoir jou\xe9.", 'Danke f\xfcrs Spielen.',
         'Gracias por jugar.', 'Obrigado por jogar.', 'Grazie per aver giocato.'),
    30: ('Restart level', 'Recommencer', 'Neu starten', 'Reiniciar nivel', 'Reiniciar n\xedvel',
         'Ricomincia'),
    31: ('Quit game', 'Quitter le jeu', 'Spiel beenden', 'Salir del juego', 'Sair do jogo',
         'Esci dal gioco'),
    32: ('Loading', 'Chargement', 'Laden', 'Cargando', 'Carregando', 'Caricamento'),
    33: ('Completed', 'Termin\xe9', 'Geschafft', 'Completado', 'Conclu\xeddo', 'Completato'),
    34: ('Game over', 'Partie finie', 'Spielende', 'Fin del juego', 'Fim de jogo', 'Fine partita'),
    35: ('Caught!', 'Attrap\xe9 !', 'Erwischt!', '\xa1Atrapado!', 'Apanhado!', 'Preso!'),
    36: ('One life lost', 'Une vie en moins', 'Ein Leben weniger', 'Pierdes una vida',
         'Perdeu uma vida', 'Perdi una vita'),
    37: ('Time', 'Temps', 'Zeit', 'Tiempo', 'Tempo', 'Tempo'),
    38: ('Lines', 'Lignes', 'Reihen', 'L\xedneas', 'Linhas', 'Linee'),
    39: ('Lines of 4', 'Lignes de 4', '4er-Reihen', 'L\xedneas de 4', 'Linhas de 4', 'Linee da 4'),
    40: ('Lines of 5', 'Lignes de 5', '5er-Reihen', 'L\xedneas de 5', 'Linhas de 5', 'Linee da 5'),
    41: ('Chain lines', 'Lignes en cha\xeene', 'Kettenreihen', 'L\xedneas en cadena',
         'Linhas em cadeia', 'Linee a catena'),
    45: ('Time bonus', 'Bonus temps', 'Zeitbonus', 'Bono tiempo', 'B\xf3nus tempo', 'Bonus tempo'),
    46: ('Power bonus', 'Bonus pouvoirs', 'Kraftbonus', 'Bono poderes', 'B\xf3nus poderes',
         'Bonus poteri'),
    47: ('Line points', 'Points lignes', 'Reihenpunkte', 'Puntos l\xedneas', 'Pontos linhas',
         'Punti linee'),
    48: ('Level score', 'Score niveau', 'Levelpunkte', 'Puntos nivel', 'Pontos n\xedvel',
         'Punti livello'),
    49: ('Total score', 'Score total', 'Gesamtpunkte', 'Puntos totales', 'Pontos totais',
         'Punti totali'),
    50: ('Race bonus', 'Bonus course', 'Rennbonus', 'Bono carrera', 'B\xf3nus corrida', 'Bonus gara'),
    51: ('Total time', 'Temps total', 'Gesamtzeit', 'Tiempo total', 'Tempo total', 'Tempo totale'),
    52: ('Rank', 'Rang', 'Platz', 'Puesto', 'Lugar', 'Posto'),
    53: ('Score', 'Score', 'Punkte', 'Puntos', 'Pontos', 'Punti'),
    61: ('Level', 'Niveau', 'Level', 'Nivel', 'N\xedvel', 'Livello'),
    62: ('Puzzle game', 'Jeu de puzzle', 'Puzzlespiel', 'Juego de puzle', 'Jogo de puzzle',
         'Gioco di puzzle'),
    63: ('Version', 'Version', 'Version', 'Versi\xf3n', 'Vers\xe3o', 'Versione'),
    64: ('Placeholder data.%1Swap tiles to clear the path%1and lead the hero to the exit.',
         'Donn\xe9es provisoires.%1\xc9changez les cases pour ouvrir%1le chemin du h\xe9ros vers la sortie.',
         'Platzhalter-Daten.%1Tausche Steine, um den Weg%1des Helden zum Ausgang zu \xf6ffnen.',
         'Datos provisionales.%1Cambia fichas para abrir el camino%1del h\xe9roe hasta la salida.',
         'Dados provis\xf3rios.%1Troque pe\xe7as para abrir o caminho%1do her\xf3i at\xe9 a sa\xedda.',
         'Dati provvisori.%1Scambia le tessere per aprire la strada%1all\'eroe fino all\'uscita.'),
    80: ('The hero walks along the path to the exit. Match tiles on the path to clear it.',
         'Le h\xe9ros suit le chemin vers la sortie. Alignez des cases sur le chemin pour le d\xe9gager.',
         'Der Held l\xe4uft den Weg zum Ausgang. Bilde Reihen auf dem Weg, um ihn frei zu machen.',
         'El h\xe9roe sigue el camino hasta la salida. Haz l\xedneas sobre el camino para abrirlo.',
         'O her\xf3i segue o caminho at\xe9 a sa\xedda. Fa\xe7a linhas no caminho para o abrir.',
         "L'eroe segue la strada fino all'uscita. Fai linee sulla strada per liberarla."),
    81: ('Swap two tiles side by side to make a line of three. Try the marked tiles.',
         '\xc9changez deux cases voisines pour aligner trois cases. Essayez les cases marqu\xe9es.',
         'Tausche zwei Nachbarsteine, um eine Dreierreihe zu bilden. Nimm die markierten Steine.',
         'Cambia dos fichas vecinas para hacer una l\xednea de tres. Prueba con las marcadas.',
         'Troque duas pe\xe7as vizinhas para fazer uma linha de tr\xeas. Use as pe\xe7as marcadas.',
         'Scambia due tessere vicine per fare una linea di tre. Prova con quelle segnate.'),
    82: ('The hero walks on cleared path cells. This is the exit.',
         'Le h\xe9ros avance sur les cases d\xe9gag\xe9es. Voici la sortie.',
         'Der Held l\xe4uft \xfcber freie Wegfelder. Hier ist der Ausgang.',
         'El h\xe9roe avanza por las casillas libres. Esta es la salida.',
         'O her\xf3i anda nas casas livres. Esta \xe9 a sa\xedda.',
         "L'eroe cammina sulle caselle libere. Questa \xe8 l'uscita."),
    84: ('Power tiles charge the powers shown at the bottom. Match the marked ones.',
         'Les cases de pouvoir chargent les pouvoirs en bas. Alignez les cases marqu\xe9es.',
         'Kraftsteine laden die Kr\xe4fte unten auf. Bilde eine Reihe mit den markierten.',
         'Las fichas de poder cargan los poderes de abajo. Haz l\xednea con las marcadas.',
         'As pe\xe7as de poder carregam os poderes em baixo. Fa\xe7a linha com as marcadas.',
         'Le tessere potere caricano i poteri in basso. Fai linea con quelle segnate.'),
    86: ('+30 s tile: select it to get 30 more seconds.',
         'Case +30 s : s\xe9lectionnez-la pour gagner 30 secondes.',
         '+30-s-Stein: ausw\xe4hlen f\xfcr 30 Sekunden mehr.',
         'Ficha +30 s: selecci\xf3nala para ganar 30 segundos.',
         'Pe\xe7a +30 s: selecione-a para ganhar 30 segundos.',
         'Tessera +30 s: selezionala per avere 30 secondi in pi\xf9.'),
    87: ('Life tile: select it to get an extra life.',
         'Case vie : s\xe9lectionnez-la pour gagner une vie.',
         'Lebensstein: ausw\xe4hlen f\xfcr ein Extraleben.',
         'Ficha de vida: selecci\xf3nala para ganar una vida.',
         'Pe\xe7a de vida: selecione-a para ganhar uma vida.',
         'Tessera vita: selezionala per avere una vita in pi\xf9.'),
    88: ('Blast tile: select it to clear a whole line.',
         'Case explosion : s\xe9lectionnez-la pour vider toute une ligne.',
         'Sprengstein: ausw\xe4hlen, um eine ganze Linie zu leeren.',
         'Ficha explosiva: selecci\xf3nala para vaciar una l\xednea entera.',
         'Pe\xe7a explosiva: selecione-a para limpar uma linha inteira.',
         'Tessera esplosiva: selezionala per svuotare una linea intera.'),
    89: ('Colour tile: select it to clear all tiles of one colour.',
         'Case couleur : s\xe9lectionnez-la pour retirer toutes les cases d\'une couleur.',
         'Farbstein: ausw\xe4hlen, um alle Steine einer Farbe zu entfernen.',
         'Ficha de color: selecci\xf3nala para quitar las fichas de un color.',
         'Pe\xe7a de cor: selecione-a para tirar as pe\xe7as de uma cor.',
         'Tessera colore: selezionala per togliere le tessere di un colore.'),
    90: ('An enemy is on the path. Make lines of the colour shown at the bottom to drive it away.',
         'Un ennemi est sur le chemin. Alignez la couleur montr\xe9e en bas pour le chasser.',
         'Ein Gegner steht auf dem Weg. Bilde Reihen in der Farbe unten, um ihn zu vertreiben.',
         'Hay un enemigo en el camino. Haz l\xedneas del color de abajo para echarlo.',
         'H\xe1 um inimigo no caminho. Fa\xe7a linhas da cor mostrada em baixo para o afastar.',
         'C\'\xe8 un nemico sulla strada. Fai linee del colore in basso per cacciarlo.'),
    91: ('Not yet: first match the marked tiles.',
         "Pas encore : alignez d'abord les cases marqu\xe9es.",
         'Noch nicht: erst die markierten Steine in eine Reihe bringen.',
         'Todav\xeda no: primero haz l\xednea con las fichas marcadas.',
         'Ainda n\xe3o: primeiro fa\xe7a linha com as pe\xe7as marcadas.',
         'Non ancora: prima metti in linea le tessere segnate.'),
    92: ('This swap makes no line, so the tiles go back.',
         'Cet \xe9change ne fait aucune ligne : les cases reviennent.',
         'Dieser Tausch bildet keine Reihe, die Steine gehen zur\xfcck.',
         'Este cambio no hace l\xednea, las fichas vuelven.',
         'Esta troca n\xe3o faz linha, as pe\xe7as voltam.',
         'Questo scambio non fa linee, le tessere tornano.'),
    93: ('Only 30 seconds left!', 'Plus que 30 secondes !', 'Nur noch 30 Sekunden!',
         '\xa1Solo quedan 30 segundos!', 'S\xf3 restam 30 segundos!', 'Restano solo 30 secondi!'),
    94: ('Time is up. You lose a life and the clock starts again.',
         'Temps \xe9coul\xe9. Vous perdez une vie et le temps repart.',
         'Die Zeit ist um. Du verlierst ein Leben und die Uhr l\xe4uft neu.',
         'Se acab\xf3 el tiempo. Pierdes una vida y el reloj vuelve a empezar.',
         'O tempo acabou. Perde uma vida e o rel\xf3gio recome\xe7a.',
         'Tempo scaduto. Perdi una vita e il tempo riparte.'),
    95: ('A walker follows the path from the start. Get the hero to the exit first.',
         'Un poursuivant suit le chemin depuis le d\xe9part. Menez le h\xe9ros \xe0 la sortie avant lui.',
         'Ein Verfolger l\xe4uft den Weg ab dem Start. Bring den Helden vorher zum Ausgang.',
         'Un perseguidor sigue el camino desde la salida. Lleva antes al h\xe9roe a la meta.',
         'Um perseguidor segue o caminho desde o in\xedcio. Leve o her\xf3i \xe0 sa\xedda primeiro.',
         "Un inseguitore segue la strada dall'inizio. Porta prima l'eroe all'uscita."),
    96: ('No moves left. The tiles will be shuffled.',
         'Plus de coups possibles. Les cases vont \xeatre m\xe9lang\xe9es.',
         'Keine Z\xfcge mehr. Die Steine werden gemischt.',
         'No quedan jugadas. Las fichas se mezclar\xe1n.',
         'N\xe3o h\xe1 jogadas. As pe\xe7as v\xe3o ser baralhadas.',
         'Nessuna mossa possibile. Le tessere verranno mescolate.'),
    97: ('GOAL%1Clear the tiles on the path so the hero can walk from the start to the exit before the time runs out.',
         'BUT%1D\xe9gagez les cases du chemin pour que le h\xe9ros aille du d\xe9part \xe0 la sortie avant la fin du temps.',
         'ZIEL%1Mach die Felder auf dem Weg frei, damit der Held vor Ablauf der Zeit vom Start zum Ausgang kommt.',
         'OBJETIVO%1Libera las casillas del camino para que el h\xe9roe llegue de la salida a la meta antes de que acabe el tiempo.',
         'OBJETIVO%1Liberte as casas do caminho para o her\xf3i ir do in\xedcio at\xe9 \xe0 sa\xedda antes de o tempo acabar.',
         "SCOPO%1Libera le caselle della strada perch\xe9 l'eroe vada dall'inizio all'uscita prima che finisca il tempo."),
    98: ('KEYS%12, 4, 6, 8 or arrows: move the cursor.%15 or fire: pick a tile, then move to swap it.%1*, 0, #: use power 1, 2, 3.%1Right soft key: pause.',
         'TOUCHES%12, 4, 6, 8 ou fl\xe8ches : d\xe9placer le curseur.%15 ou OK : prendre une case, puis la d\xe9placer pour \xe9changer.%1*, 0, # : pouvoir 1, 2, 3.%1Touche droite : pause.',
         'TASTEN%12, 4, 6, 8 oder Pfeile: Cursor bewegen.%15 oder Feuer: Stein w\xe4hlen, dann zum Tauschen bewegen.%1*, 0, #: Kraft 1, 2, 3.%1Rechte Taste: Pause.',
         'TECLAS%12, 4, 6, 8 o flechas: mover el cursor.%15 o fuego: coger una ficha y moverla para cambiarla.%1*, 0, #: poder 1, 2, 3.%1Tecla derecha: pausa.',
         'TECLAS%12, 4, 6, 8 ou setas: mover o cursor.%15 ou fogo: escolher uma pe\xe7a e mov\xea-la para trocar.%1*, 0, #: poder 1, 2, 3.%1Tecla direita: pausa.',
         'TASTI%12, 4, 6, 8 o frecce: muovi il cursore.%15 o fuoco: prendi una tessera e muovila per scambiarla.%1*, 0, #: potere 1, 2, 3.%1Tasto destro: pausa.'),
    99: ('TIPS%1Lines of 4 or 5 tiles score more.%1Power tiles charge the powers shown at the bottom.%1Special tiles give time or a life, or clear lines.',
         'CONSEILS%1Les lignes de 4 ou 5 cases rapportent plus.%1Les cases de pouvoir chargent les pouvoirs en bas.%1Les cases sp\xe9ciales donnent du temps, une vie ou vident des lignes.',
         'TIPPS%1Reihen aus 4 oder 5 Steinen bringen mehr.%1Kraftsteine laden die Kr\xe4fte unten.%1Sondersteine geben Zeit, ein Leben oder leeren Linien.',
         'CONSEJOS%1Las l\xedneas de 4 o 5 fichas dan m\xe1s puntos.%1Las fichas de poder cargan los poderes de abajo.%1Las fichas especiales dan tiempo, una vida o vac\xedan l\xedneas.',
         'DICAS%1Linhas de 4 ou 5 pe\xe7as valem mais.%1As pe\xe7as de poder carregam os poderes em baixo.%1As pe\xe7as especiais d\xe3o tempo, uma vida ou limpam linhas.',
         'CONSIGLI%1Le linee da 4 o 5 tessere valgono di pi\xf9.%1Le tessere potere caricano i poteri in basso.%1Le tessere speciali danno tempo, una vita o svuotano linee.'),
}
for n in (1, 2, 3):       # uses of powers 1-3
    T[41 + n] = ('Power %d uses' % n, 'Pouvoir %d' % n, 'Kraft %d' % n, 'Poder %d' % n,
                 'Poder %d' % n, 'Potere %d' % n)
for n in (83, 85):        # tutorials of levels 2 and 3 (from 0) say what level 1's says
    T[n] = T[84]
TIPS = [
    ('Match tiles on the path to clear it. The hero walks to the exit on cleared cells.',
     'Alignez des cases sur le chemin pour le d\xe9gager. Le h\xe9ros marche vers la sortie.',
     'Bilde Reihen auf dem Weg, um ihn frei zu machen. Der Held l\xe4uft zum Ausgang.',
     'Haz l\xedneas sobre el camino para abrirlo. El h\xe9roe camina hasta la salida.',
     'Fa\xe7a linhas no caminho para o abrir. O her\xf3i anda at\xe9 \xe0 sa\xedda.',
     "Fai linee sulla strada per liberarla. L'eroe cammina fino all'uscita."),
    ('Swap two tiles side by side to make lines of three or more of one colour.',
     '\xc9changez deux cases voisines pour aligner trois cases ou plus.',
     'Tausche zwei Nachbarsteine, um Reihen aus drei oder mehr zu bilden.',
     'Cambia dos fichas vecinas para hacer l\xedneas de tres o m\xe1s.',
     'Troque duas pe\xe7as vizinhas para fazer linhas de tr\xeas ou mais.',
     'Scambia due tessere vicine per fare linee di tre o pi\xf9.'),
    ('Lines of four or five tiles score more points.',
     'Les lignes de quatre ou cinq cases rapportent plus.',
     'Reihen aus vier oder f\xfcnf Steinen bringen mehr Punkte.',
     'Las l\xedneas de cuatro o cinco fichas dan m\xe1s puntos.',
     'Linhas de quatro ou cinco pe\xe7as valem mais pontos.',
     'Le linee da quattro o cinque tessere valgono di pi\xf9.'),
    ('Match power tiles to charge a power, then use it with *, 0 or #.',
     'Alignez les cases de pouvoir pour charger un pouvoir, puis utilisez *, 0 ou #.',
     'Bilde Reihen aus Kraftsteinen, um eine Kraft zu laden, dann *, 0 oder # dr\xfccken.',
     'Haz l\xedneas de fichas de poder para cargar un poder y \xfasalo con *, 0 o #.',
     'Fa\xe7a linhas de pe\xe7as de poder para carregar um poder e use *, 0 ou #.',
     'Fai linee di tessere potere per caricare un potere, poi usa *, 0 o #.'),
    ('Watch the clock: when time runs out you lose a life.',
     'Surveillez le temps : quand il est \xe9coul\xe9, vous perdez une vie.',
     'Achte auf die Uhr: ist die Zeit um, verlierst du ein Leben.',
     'Vigila el reloj: si se acaba el tiempo, pierdes una vida.',
     'Veja o rel\xf3gio: quando o tempo acaba, perde uma vida.',
     "Guarda l'orologio: quando il tempo finisce perdi una vita."),
]
for n in range(15):       # level intros 65-79 cycle through the tips
    T[65 + n] = TIPS[n % 5]
for n in range(6):
    T[55 + n] = (LANGS[n],) * 6
FONT1_IDS = set(range(0, 9)) | {15, 16, 23, 24, 30, 31} | set(range(37, 54)) | set(range(62, 100))
# (limit px, font cap, wrap: None = one line, else max lines)
LIMITS = {i: (60, FONT1, None) for i in range(9)}
LIMITS.update({i: (140, FONT2, None) for i in (3, 6, 9, 10, 13, 14, 15, 16, 17, 18, 19, 20, 21,
                                                 22, 55, 56, 57, 58, 59, 60)})
LIMITS.update({i: (110, FONT1, None) for i in (7, 8, 30, 31)})
LIMITS.update({23: (120, FONT1, None), 24: (91, FONT1, 6), 32: (170, FONT2, None),
               62: (150, FONT1, None), 63: (100, FONT1, None), 64: (150, FONT1, 12)})
LIMITS.update({i: (160, FONT2, 6) for i in range(25, 30)})
LIMITS.update({i: (137, FONT2, None) for i in (33, 34, 35, 36, 61)})
LIMITS.update({i: (100, FONT1, None) for i in range(37, 52)})
LIMITS.update({i: (80, FONT1, None) for i in (52, 53)})
LIMITS.update({i: (152, FONT1, 7) for i in range(65, 80)})
LIMITS.update({i: (125, FONT1, 12) for i in range(80, 97)})
LIMITS.update({i: (152, FONT1, 60) for i in range(97, 100)})
SOFT_KEYS = [(0, 3), (0, 1), (6, 8), (4, 5), (0, 7), (6, 2)]


def check_texts(lang, texts):
    for i, (limit, cap, lines) in LIMITS.items():
        s = texts[i]
        if lines is None:
            assert width(s, cap) <= limit, (lang, i, s, width(s, cap))
        else:
            got = wrap(s, cap, limit, i in (64, 97, 98, 99))
            assert len(got) <= lines and max([0] + [width(x, cap) for x in got]) <= limit + 8, (lang, i, got)
    for a, b in SOFT_KEYS:
        box = [(width(texts[k], FONT1) // 8 + 1) * 8 + 8 for k in (a, b)]
        assert sum(box) <= 176, (lang, a, b)


def text_pack(lang):
    texts = [T[i][lang] if i in T else '' for i in range(100)]
    check_texts(lang, texts)
    out = struct.pack('>h', len(texts))
    for s in texts:
        assert all(32 <= ord(c) < 256 for c in s), s       # the fonts cover Latin-1 only
        b = s.encode('utf-8')          # Latin-1 text: same bytes as Java's modified UTF-8
        out += struct.pack('>H', len(b)) + b
    return out


# ---- PNG tile sheets (zlib + struct) ----

def png(w, h, pixel):
    rows = b''.join(b'\0' + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data +
                struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


# Tiles: 0 wall, 1 floor, 2 top rim; one shade set per theme.
SHADES = [[(96, 72, 48), (40, 30, 24), (136, 104, 72)],
          [(48, 60, 104), (20, 24, 48), (84, 96, 152)],
          [(48, 92, 56), (20, 40, 24), (84, 140, 92)]]


# ---- levels: LSB-first bit stream ----

class Bits:
    def __init__(self):
        self.value, self.count = 0, 0

    def put(self, value, bits):
        assert 0 <= value < (1 << bits) or (bits == 0 and value == 0), (value, bits)
        self.value |= value << self.count
        self.count += bits

    def data(self):
        return self.value.to_bytes((self.count + 7) // 8, 'little')


def log2(n):
    return max(0, (n - 1).bit_length())


# Header bits 4/2/1 per tier: power tiles 7/6/5. An enemy only lands on an ordinary tile, so
# tier 4, where the first one comes, has one power tile, not three.
OPTIONS = [0, 4, 6, 7, 1, 0, 1, 2, 4, 0, 1, 4, 7, 3, 5]
SPECIAL = {6: 8, 7: 9, 8: 10, 9: 14, 10: 11, 11: 13}             # type-10 kind per tier


def run(r, c, dr, dc, n):
    """n cells in a line from (r, c), one step of (dr, dc) apart."""
    return [(r + i * dr, c + i * dc) for i in range(n)]


# Paths (start, path cells in order, exit). The chain must not branch: only consecutive path
# cells may touch. The game's events set the lengths:
# - tiers 0-3 are the tutorial: start, 2 path cells, exit, as its target offsets expect;
# - level 4 (tier 4) sends one enemy, which waits until at least 4 path cells are released
#   while the hero stands still, so the path needs more cells than that;
# - level 5 (tier 5) sends the walker once the hero has taken 10-13 steps: 20 cells;
# - tiers 6-14 draw the walker or 1-3 enemies (more on later levels): 15 cells. The enemy
#   timing divides the length by the enemy count and fails on a quotient of 0 or 4, so the
#   counts are 11 and 15, never 8-9 or 12-14. Odd tiers from 7 have a gap the hero hops.
PATHS = {
    'tutorial': ((5, 3), run(5, 4, 0, 1, 2), (5, 6)),
    'enemy': ((3, 2), run(3, 3, 0, 1, 6) + [(4, 8)] + run(5, 8, 0, -1, 4), (5, 4)),
    'walker': ((2, 1), run(2, 2, 0, 1, 7) + [(3, 8)] + run(4, 8, 0, -1, 7) + [(5, 2)] +
               run(6, 2, 0, 1, 4), (6, 6)),
    'snake': ((2, 2), run(2, 3, 0, 1, 6) + [(3, 8)] + run(4, 8, 0, -1, 6) + run(5, 3, 1, 0, 2),
              (6, 4)),
    'hop': ((8, 1), run(8, 2, 0, 1, 4) + run(8, 8, -1, 0, 5) + run(4, 7, 0, -1, 5) + [(3, 3)],
            (3, 2)),
}


def check_path(start, path, goal):
    """The chain from start to exit does not branch; a dead end in the middle has a partner in
    line at most 9 cells on, which the hero hops to. The exit is entered along a row, and the 9
    cells on past it (a power pressed there scans them by map index, 12 columns a row, with no
    bounds) hold no dead end."""
    chain = [start] + path + [goal]
    nears = [[x for x in ((r - 1, c), (r + 1, c), (r, c - 1), (r, c + 1)) if x in chain] for r, c in chain]
    ends = [x for x, near in zip(chain, nears) if len(near) == 1]
    (r, c), (pr, pc) = goal, path[-1]
    assert pr == r and all(divmod(r * 12 + c + k * (c - pc), 12) not in ends for k in range(1, 10)), goal
    for i, (r, c) in enumerate(chain):
        near = nears[i]
        assert len(near) <= 2 and len(near) == (1 if i in (0, len(chain) - 1) else 2) or \
            len(near) == 1 and any(abs(chain[j][0] - r) + abs(chain[j][1] - c) <= 9 and
                                   (chain[j][0] == r or chain[j][1] == c) for j in (i - 1, i + 1)), (r, c)


def path_of(t):
    if t < 4:
        return PATHS['tutorial']
    if t < 6:
        return PATHS[('enemy', 'walker')[t - 4]]
    return PATHS[('snake', 'hop')[t % 2]]


def level(t, test=False):
    """Level file of tier t. test: the tests' board, the hop path with power tile 5, 35 s and
    nothing else (it stands in for the file of tier t)."""
    cols, rows = 12, 11
    variants = 3 if t < 5 else 4 if t < 10 else 6
    (sr, sc), path, goal = PATHS['hop'] if test else path_of(t)
    check_path((sr, sc), path, goal)
    assert len(path) == len(set(path)) and len(path) in ((2,) if t < 4 and not test else (11, 15, 20)), t
    # palette: 0 wall (solid), 1 floor (open), 2 top rim (solid)
    cells = [2 if r == 0 else 0 if r == rows - 1 or c in (0, cols - 1) else 1
             for r in range(rows) for c in range(cols)]
    b = Bits()
    b.put(0, 1)
    b.put(0, 10)
    b.put(35 if test else 200 - 5 * t if t < 5 else 240 - 5 * max(0, t - 6), 10)  # time limit, s
    for bit in (4, 2, 1):
        b.put(1 if (1 if test else OPTIONS[t]) & bit else 0, 1)
    b.put(0, 1)
    b.put(0, 1)
    b.put(3, 16)
    b.put(2, 4)
    for v in (0, 1, 2):
        b.put(v, 2)
    b.put(cols, 16)
    b.put(rows, 16)
    for v in cells:
        b.put(v, log2(3))
    b.put(6 + t % 3, 8)                 # theme byte
    for flag in (0, 1, 0):
        b.put(flag, 1)

    def cell(rc, *payload):
        return (rc[1] * 16, rc[0] * 16, payload)

    def each_variant(rcs, *payload):
        return [cell(rc, *(payload + ((v, 3),))) for rc in rcs for v in range(variants)]
    groups = [(11, each_variant([(sr, sc)])), (6, each_variant([goal])), (8, each_variant(path))]
    fixed = {0: (0, [(sr, sc + 1), (sr, sc + 2), (sr + 1, sc + 3)]),
             1: (7, [(sr - 1, sc + 3), (sr, sc + 1), (sr, sc + 2)]),
             2: (6, [(sr - 1, sc + 2), (sr, sc + 2), (sr + 1, sc + 1)]),
             3: (5, [(sr + 1, sc - 1), (sr + 1, sc), (sr + 2, sc + 1)])}
    # Tutorial targets hold tiles that make one line after the intended swap. Cells that the
    # random fill could give the same tile (so the line would form by itself) get another one.
    other = {0: [(sr, sc)], 1: [(sr, sc)], 2: [(sr, sc), (sr - 2, sc + 2)],
             3: [(sr, sc), (sr + 1, sc - 2)]}
    if test:
        t = -1
    if t in fixed:
        groups.append((7, [cell(rc, (fixed[t][0], 3)) for rc in fixed[t][1]] +
                       [cell(rc, (1 if t == 0 else 0, 3)) for rc in other[t]]))
    if t in SPECIAL:                    # below the start, off the path
        groups.append((10, each_variant([(sr + 1, sc)], (SPECIAL[t] - 5, 4))))
    if t in (4, 12):                    # a solid pillar in the bottom-right corner
        groups.append((12, [cell((rows - 2, cols - 2), (0, 1))]))
    if t > 0:                           # decor on the bottom wall and two animated objects
        kind = t % 3
        n = 16 if kind == 1 else 8
        groups.append((kind, [cell((rows - 1, 1), ((3 * t) % n, log2(n))),
                              cell((rows - 1, 6), ((3 * t + 1) % n, log2(n)))]))
        kind = 3 + t % 3
        n = 2 << (kind - 3)
        groups.append((kind, [cell((rows - 1, 0), (t % n, log2(n))),
                              cell((rows - 1, cols - 1), ((t + 1) % n, log2(n)))]))
    b.put(len(groups), 10)
    pos_bits = log2(cols * 16 * rows * 16 + 1)
    for kind, items in groups:
        items.sort(key=lambda i: (i[1], i[0]))
        b.put(kind, 10)
        b.put(len(items), 16)
        last = 0
        for x, y, _ in items:
            b.put(y * cols * 16 + x - last, pos_bits)
            last = y * cols * 16 + x
        for _, _, payload in items:
            for value, bits in payload:
                b.put(value, bits)
    return b.data()


def main():
    os.makedirs(OUT, exist_ok=True)
    # UI: group 0 (1027) soft-key box 0-2 and strip 3 (bottom-anchored), narrow bar 40-46,
    # power highlight 47-50; anim set 1024.
    g0 = [(4, 16, 0, -16), (8, 16, 0, -16), (4, 16, 0, -16), (8, 16, 0, -16)] + [(4, 4, 0, 0)] * 36
    g0 += [(4, 12, 0, 0), (8, 12, 0, 0), (4, 12, 0, 0)] + [(6, 2, 0, 12)] * 4
    g0 += [(16, 2, 0, 0), (16, 2, 0, 17), (2, 19, 0, 0), (2, 19, 14, 0)]
    put(1027, sprite_set(0xF335, g0))
    put(1024, anim_set([A(1, F(300, 47, 48, 49, 50), F(300, 47, 48))]))
    # group 1 (1028): footer 0 (drawn at y 208), footer line 1, header 2, header line 3,
    # title-bar left end 4, right end 5, middle 6.
    put(1028, sprite_set(0xF447, [(176, 19, 0, -35), (176, 1, 0, -36), (176, 16, 0, 0),
                                  (176, 2, 0, 16), (3, 16, -3, 0), (3, 16, 0, 0), (6, 16, 0, 0)]))
    # group 2 (1030): logo 0, list arrows 1-2, wide bar 5-7, its highlight 8-11; anim set 1026.
    put(1030, sprite_set(0xF36A, [(120, 28, 28, 22), (9, 5, -4, -3), (9, 5, -4, -2), (5, 3, -2, -2),
                                  (4, 4, 0, 0), (4, 16, 0, 0), (8, 16, 0, 0), (4, 16, 0, 0)] +
                         [(6, 2, 0, 16)] * 4))
    put(1026, anim_set([still(0), still(1), still(2)]))
    put(1031, sprite_set(0xFFFF, font(FONT1)))
    put(1029, sprite_set(0xFFE8, font(FONT2)))
    # splashes, centred on (88, 104)
    put(8195, sprite_set(0xFA6F, [(128, 64, -64, -32), (112, 56, -56, -28)]))
    put(8193, anim_set([A(0, F(400, 1), F(400, 0), F(400, 1), F(400, 0))]))
    put(8194, sprite_set(0xF6AF, [(64, 96, -32, -48), (56, 84, -28, -42)]))
    put(8192, anim_set([A(0, F(400, 1), F(400, 0), F(400, 1), F(400, 0))]))

    # HUD, group 3 (3079) + anim set 3075. Header y 0-18, footer y 172-192 (drawn at y 208).
    icons = [2, 30, 58]
    hud = [(7, 9, 22, 3), (7, 9, 104, -30), (10, 10, 86, -31), (6, 6, 88, -29), (32, 14, 140, 1),
           (8, 8, 7, 4), (30, 14, 4, 1), (2, 16, 0, 0), (8, 8, 7, 4), (2, 16, 174, 0)]
    hud += [(16, 19, x, -35) for x in icons] + [(10, 10, x + 3, -31) for x in icons]
    hud += [(6, 2 * n, x + 17, -35) for x in icons for n in (1, 2, 3, 4)]
    hud += [(2, 19, 174, -35), (2, 19, 0, -35), (56, 14, 60, 1), (32, 14, 140, 1), (74, 16, 100, -33)]
    put(3079, sprite_set(0xF558, hud))
    hud_anims = [still(0), still(1)] + [A(1, F(300, 2), F(300, 3))] * 3 + [still(4)]
    hud_anims += [still(10 + p) for p in range(3)]
    hud_anims += [A(0, F(100, 10 + p), F(100, 13 + p), F(100, 10 + p)) for p in range(3)]
    hud_anims += [still(16 + 4 * p + 3 - j) for p in range(3) for j in range(4)]   # anim 12+4p+j: charge 4-j
    hud_anims += [A(0, F(150, 6), F(150, 5), F(150, 6)), still(30), still(31), still(32)]
    put(3075, anim_set(hud_anims))

    # Board, group 4 (3077) + anim set 3073. Drawn at cell top-left.
    g4 = [(16, 2, 0, 0), (16, 2, 0, 14), (2, 16, 0, 0), (2, 16, 14, 0),      # cursor frame 0-3
          (16, 16, 0, 0), (16, 16, 0, 0), (16, 16, 0, 0),                    # markers 4-6
          (12, 2, 2, 2), (12, 2, 2, 12), (2, 12, 2, 2), (2, 12, 12, 2),      # selection 7-10
          (10, 14, 3, 1), (10, 10, 3, 5), (8, 16, 4, 0),                     # hero 11-13
          (4, 8, 6, -4), (8, 4, -4, 6), (16, 2, 0, -3), (16, 2, 0, 17),      # hints, aura
          (12, 12, 2, 2), (8, 8, 4, 4), (4, 4, 6, 6)]                        # enemy phase 18-20
    g4 += [(4, 4, 6, 6)] * (89 - len(g4)) + [(16, 16, 0, 0)] * 3             # exit bases 89-91
    put(3077, sprite_set(0xFFFF, g4))
    hero = [A(1, F(200, 12), F(200, 11)), A(0, F(150, 12)), A(0, F(150, 13)),
            A(0, F(100, 12), F(100, 13)), A(1, F(150, 11), F(150, 13)), still(11),
            A(0, F(150, 12), F(150, 11), F(150, 12)), still(13), still(13),
            A(0, F(200, 12), F(200, 11)), A(0, F(150, 13), F(150, 12), F(150, 11)),
            A(0, F(150, 12)), A(0, F(150, 13)), A(0, F(100, 12), F(100, 13))]
    put(3073, anim_set([still(16, 17), A(1, F(300, 15), F(300, 20)), A(1, F(300, 14), F(300, 20)),
                        still(7, 8, 9, 10), still(0, 1, 2, 3)] +
                       [A(0, F(100, 20), F(100, 19), F(100, 18))] * 3 + [still(18)] * 3 +
                       [A(0, F(100, 19), F(100, 18))] * 12 + hero))

    # Tiles: 3078 (colours, recoloured by 3092-3095), power tiles 3081/3083/3082; anim set 3074.
    put(3078, sprite_set(0xFE33, TILE))
    for i, colour in enumerate((0xF3C3, 0xF36F, 0xFEE3, 0xFB3E)):
        put(3092 + i, struct.pack('>HH', 0xFE33, colour))
    put(3081, sprite_set(0xF3EE, TILE))
    put(3083, sprite_set(0xFF93, TILE))
    put(3082, sprite_set(0xFCCC, TILE))
    put(3074, anim_set([A(0, F(300, 1), F(300, 0)), APPEAR, MARK, A(0, F(100, 0))] + SWAPS +
                       REJECTS + [VANISH, A(1, F(200, 1), F(200, 0)), CURSOR_OVER]))
    put(3080, sprite_set(0xFFFF, [(6, 9, 0, 0, 1)] * 10 + [(2, 5, 0, 2, 1), (2, 2, 0, 7)]))

    # Effects, group 16 (3076) + anim set 3072.
    g16 = [(12, 12, 2, 2), (8, 8, 4, 4), (6, 6, 0, 0), (6, 6, 5, 5), (8, 8, 4, 4), (12, 6, -6, 0),
           (16, 8, -8, 0), (6, 6, 5, 5), (16, 12, -8, -14), (8, 6, -4, -20)]
    g16 += [(4, 4, 6, 6)] * (30 - len(g16)) + [(10, 10, 3, 3)]
    put(3076, sprite_set(0xFFA0, g16))
    put(3072, anim_set([A(0, F(150, 1), F(150, 0))] * 2 + [A(0, F(300, 0), F(300, 1))] * 2 +
                       [still(2), still(2), A(1, F(300, 3), F(300, 4)), A(0, F(300, 4), F(300, 3)),
                        still(3)] + [A(0, F(200, 5), F(200, 6))] * 3 + [A(0, F(400, 6))] * 3 +
                       [A(0, F(300, 3)), A(1, F(300, 7), F(300, 4))] + [still(8, 9)] * 3 +
                       [still(8)]))

    # Walker, group 17 (5124) + anim set 5120: trails 0-9, walker 10-13, walker step 14-17.
    put(5124, sprite_set(0xFC6F, [(6, 16, 5, 0), (16, 6, 0, 5), (11, 11, 0, 0), (11, 11, 5, 0),
                                  (11, 11, 0, 5), (11, 11, 5, 5), (12, 12, 2, 2), (10, 10, 3, 3)]))
    put(5120, anim_set([still(0)] * 3 + [still(1)] * 3 + [still(2 + i) for i in range(4)] +
                       [still(6)] * 4 + [walk(d) for d in range(4)]))

    # Special tiles: 8 (+30 s) 5126/5122, 9 (life) 5125/5121, 10 (line blast) 5127/5123.
    put(5126, sprite_set(0xF8F8, TILE))
    put(5125, sprite_set(0xFF6A, TILE))
    put(5127, sprite_set(0xF888, TILE))
    put(5122, anim_set([APPEAR, MARK] + SWAPS + REJECTS + [still(0), VANISH, CURSOR_OVER, PULSE]))
    put(5121, anim_set([APPEAR, MARK] + SWAPS + REJECTS + [still(0), VANISH, PULSE, CURSOR_OVER]))
    put(5123, anim_set([APPEAR, MARK, MARK, MARK, VANISH, VANISH] + SWAPS + REJECTS +
                       [MARK, MARK, PULSE, PULSE]))

    # Themes 0-2: objects 6150+t / 6144+t, decor 6153+t / 6147+t, tile sheet 6162+t.
    for t in range(3):
        put(6150 + t, sprite_set((0xF963, 0xF69C, 0xF6A6)[t], [(12, 12, 2, 2), (8, 8, 4, 4)]))
        put(6144 + t, anim_set([A(1, F(300 + 50 * i, i % 2), F(300, 1 - i % 2)) for i in range(8)]))
        put(6153 + t, sprite_set((0xF742, 0xF247, 0xF274)[t],
                                 [(16, 16, 0, 0), (32, 16, 0, 0), (16, 32, 0, 0), (32, 32, 0, 0)]))
        put(6147 + t, anim_set([still(p % 4) for p in range(16)]))
        put(6162 + t, png(48, 16, lambda x, y: SHADES[t][x // 16]))

    for t in range(15):
        put(6165 + t, level(t))
    for lang in range(6):
        put(9216 + lang, text_pack(lang))
    # The tests' board (src/test/java/PowerTest.java), in place of tier 2.
    test = os.path.join(OUT, '..', '..', 'test', 'resources', 'levels')
    os.makedirs(test, exist_ok=True)
    with open(os.path.join(test, str(6167)), 'wb') as f:
        f.write(level(2, True))


if __name__ == '__main__':
    main()
